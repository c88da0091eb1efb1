/*
 * Screen shown after a chat ends, with one connect button whose tap is forwarded to the host
 * activity through OnEndFragmentListener. The host must implement this interface as well as
 * BaseFragment's, since both are cast on attach. The listener is cleared on detach, and the root
 * view when the view is destroyed.
 */
package net.calrinex.support.livelet.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.calrinex.support.livelet.R;

public class EndFragment extends BaseFragment {
    public interface OnEndFragmentListener{
        void onConnectRequested();
    }

    private View rootView = null;
    private OnEndFragmentListener listener;

    public static EndFragment newInstance(){
        return new EndFragment();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnEndFragmentListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement OnEndFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_end, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Button connect
        Button btn = rootView.findViewById(R.id.btn_connect);
        // Wired in onActivityCreated, after onCreateView has set rootView; the tap calls the
        // listener, so the fragment must still be attached.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConnectRequested();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the destroyed view be collected while the fragment instance
        // lives on.
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
