/*
 * Keeps a fragment's hidden state across state saves. onSaveInstanceState stores isHidden() under
 * a fixed key. When onCreate gets saved state, it commits a hide or show transaction so that a
 * recreated fragment comes back with the same visibility.
 */
package com.valdalix.rclss.g;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

// Fragment基类
public class BaseFragment extends Fragment {
    /**
     * Bundle key shared by save and restore; both must use the same string.
     */
    private static String hiddenStateKey = "STATE_SAVE_IS_HIDDEN";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no saved state on first creation, so the fragment manager's own visibility
        // stands.
        if (savedInstanceState != null) {
            boolean isSupportHidden = savedInstanceState.getBoolean(hiddenStateKey);
            setHiddenState(isSupportHidden);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(hiddenStateKey, isHidden());
    }

    private void setHiddenState(boolean hidden) {
        // commit schedules the transaction rather than running it at once.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (hidden) {
            transaction.hide(this);
        } else {
            transaction.show(this);
        }
        transaction.commit();
    }

}
