/*
 * Collects a six-character session code and asks the host activity to connect with it.
 * onCreateView keeps the root view, onViewCreated writes the remember-me checkbox into the core's
 * rememberMe field, and onActivityCreated fetches the core and sends both the connect button and
 * the keyboard done action to validateAndConnect. That method checks the code, switches to the
 * progress spinner and calls listener.connect. clearSessionCode, showOperatorOffline and
 * showCodeTooShort restore the form, and they do nothing once onDestroyView has cleared the view.
 */
package net.calrinex.support.livelet.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.LiveLetCore;
import net.calrinex.support.livelet.R;

public class SessionCodeFragment extends BaseFragment
{
	private OnSessionCodeFragmentListener listener;
	private View rootView = null;
	private LiveLetCore session = null;

	public SessionCodeFragment()
	{
	}

	public static SessionCodeFragment newInstance()
	{
		return new SessionCodeFragment();
	}

	/**
	 * Form and spinner always take opposite states.
	 */
	private void setFormLoading(boolean isLoading)
	{
		rootView.findViewById(R.id.form).setVisibility(isLoading ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * Empties the code field and shows the form again.
	 */
	public void clearSessionCode()
	{
		if (rootView==null)
			return;

		((EditText)rootView.findViewById(R.id.et_session_code)).setText("");
		setFormLoading(false);
	}

	public void showOperatorOffline()
	{
		if (rootView==null)
			return;

		// The form is restored first, then the error is shown on the code field.
		setFormLoading(false);
		((EditText)rootView.findViewById(R.id.et_session_code)).setError(getString(R.string.err_operator_offline));
	}

	public void showCodeTooShort()
	{
		if (rootView==null)
			return;

		setFormLoading(false);
		((EditText)rootView.findViewById(R.id.et_session_code)).setError(getString(R.string.err_sessioncode_tooshort));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.cb_remember_me).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CheckBox checkBox = (CheckBox)view;
				// Each click copies the new checked state into the shared core.
				session.rememberMe = checkBox.isChecked();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		session = LiveLetApplication.getCore();

		rootView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				validateAndConnect();
			}
		});

		((EditText)rootView.findViewById(R.id.et_session_code)).setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// Fires on the Enter key or the IME done action; returning false lets the default
				// editor handling run as well.
				if ((keyEvent!=null&&keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER)||id==EditorInfo.IME_ACTION_DONE)
				{
					validateAndConnect();
				}
				return false;
			}
		});
	}

	// Container Activity must implement this interface
	public interface OnSessionCodeFragmentListener
	{
		public void connect(String sessionCode);
		public void cancelConnect();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast failure is rethrown with a message naming the activity.
			listener = (OnSessionCodeFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnSessionCodeFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept here, unlike the identification fragment, so onActivityCreated can find the buttons
		// right after inflation.
		rootView = inflater.inflate(R.layout.fragment_sessioncode, container, false);
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume tells the host to cancel any pending connect.
		listener.cancelConnect();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		rootView = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	private void validateAndConnect()
	{
		EditText etSessionCode = rootView.findViewById(R.id.et_session_code);

		String sessionCode = etSessionCode.getText().toString();

		if (TextUtils.isEmpty(sessionCode))
		{
			etSessionCode.setError(getString(R.string.err_sessioncode_required));
			return;
		}

		// The length is counted after trimming surrounding whitespace and must be exactly 6, so "
		// 123456 " passes and is sent untrimmed, while 5 or 7 characters both get the too-short
		// error.
		if (TextUtils.getTrimmedLength(sessionCode) != 6)
		{
			etSessionCode.setError(getString(R.string.err_sessioncode_tooshort));
			return;
		}

		// The spinner replaces the form until the host calls one of the restoring methods.
		setFormLoading(true);

		listener.connect(sessionCode);
	}
}
