/*
 * Base fragment that logs each lifecycle callback with the instance and its concrete class name,
 * and tells the host activity whenever it resumes. onAttach casts the host activity to
 * OnBaseFragmentListener and stores it, and onResume later calls it. Every subclass's host must
 * therefore implement the interface. The stored listener is not cleared on detach.
 */
package net.calrinex.support.livelet.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.calrinex.support.livelet.utils.AppLog;

public class BaseFragment extends Fragment {

    /**
     * Implemented by the host activity so that it learns which fragment has just come to the
     * foreground.
     */
    public interface OnBaseFragmentListener{
        void onFragmentResumed(Fragment fragment);
    }

    /**
     * One tag is shared by all subclasses; each message appends the class's simple name to tell
     * them apart.
     */
    protected final String logTag = "BaseFragment";
    private OnBaseFragmentListener listener;

    @Override
    public void onPause() {
        AppLog.logDebug(logTag, this +  " onPause [" + this.getClass().getSimpleName() + "]");
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLog.logDebug(logTag, this +   " onResume [" + this.getClass().getSimpleName() + "]");
        // super.onResume runs before the listener call, so the activity is told only once the
        // fragment has resumed.
        super.onResume();

        // Informa l'Activity
        listener.onFragmentResumed(this);
    }

    @Override
    public void onStart() {
        AppLog.logDebug(logTag, this +   " onStart [" + this.getClass().getSimpleName() + "]");
        super.onStart();
    }

    @Override
    public void onStop() {
        AppLog.logDebug(logTag, this +  " onStop [" + this.getClass().getSimpleName() + "]");
        super.onStop();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.logDebug(logTag, this +  " onViewCreated [" + this.getClass().getSimpleName() + "]");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.logDebug(logTag, this +  " onActivityCreated [" + this.getClass().getSimpleName() + "]");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        AppLog.logDebug(logTag, this + " onAttach [" + this.getClass().getSimpleName() + "]");
        super.onAttach(context);

        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        FragmentActivity activity = getActivity();
        // The rethrown exception includes the activity's toString, so the log shows which host
        // lacks the interface.
        try {
            listener = (OnBaseFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBaseFragmentListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebug(logTag, this +  " onCreate [" + this.getClass().getSimpleName() + "]");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.logDebug(logTag, this +  " onCreateView [" + this.getClass().getSimpleName() + "]");
        // Returns the default Fragment result; subclasses override this to inflate their own
        // layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        AppLog.logDebug(logTag, this +  " onDestroy [" + this.getClass().getSimpleName() + "]");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.logDebug(logTag, this +  " onDestroyView [" + this.getClass().getSimpleName() + "]");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.logDebug(logTag, this +  " onDetach [" + this.getClass().getSimpleName() + "]");
        super.onDetach();
    }
}
