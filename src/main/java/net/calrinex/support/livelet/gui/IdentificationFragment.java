/*
 * Shows the waiting screen for a support session: a status light and text, the client name, then
 * either the session code or up to three labelled identification rows plus an optional time-left
 * row, and a form that sends a contact name and request to the host activity. onAttach takes the
 * activity as listener, onViewCreated keeps the root view and wires the checkbox and request
 * button, and onActivityCreated fetches the core, wires the privacy button and shows the progress
 * spinner. updateReadyState then fills in the screen and shows the form. After onDestroyView
 * clears rootView, setFormLoading, setOperatorsAvailable and updateReadyState return without
 * changes.
 */
package net.calrinex.support.livelet.gui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.LiveLetCore;
import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.utils.AppLog;
import net.calrinex.support.livelet.utils.FormatUtils;

/**
 * Fragment which is used to show identification
 */
public class IdentificationFragment extends BaseFragment
{
	/**
	 * Host activity cast in onAttach and cleared in onDetach; every button click and onResume call
	 * into it.
	 */
	private OnIdentificationFragmentListener listener;
	private View rootView = null;
	/**
	 * The last contact name and request passed to submitRequest, kept so that pressing the button
	 * again with the same text sends nothing.
	 */
	private String savedRequest = "";
	private String savedContactName = "";
	private LiveLetCore session = null;

	/**
	 * Created with no arguments, so it posts to the looper of the thread that builds the fragment;
	 * it is used only to hide the sent label later.
	 */
	private Handler handler = new Handler();

	public IdentificationFragment()
	{
		super();
	}

	public static IdentificationFragment newInstance()
	{
		AppLog.logDebug("IdentificationFragment", "newInstance");
		return new IdentificationFragment();
	}

	/**
	 * Form and progress spinner always take opposite states, so exactly one of them is shown.
	 */
	private void setFormLoading(boolean isLoading)
	{
		if (rootView==null)
			return;
		rootView.findViewById(R.id.form).setVisibility(isLoading ? View.GONE : View.VISIBLE);
		rootView.findViewById(R.id.progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	public void showForm()
	{
		setFormLoading(false);
	}

	@Override
	public void onViewCreated(final View root, Bundle savedInstanceState)
	{
		super.onViewCreated(root, savedInstanceState);

		rootView = root;

		root.findViewById(R.id.cb_change_identify).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The click has already toggled the checkbox; the listener is told of the change.
				listener.onIdentifyChanged();
			}
		});
		root.findViewById(R.id.btn_request).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String contactName = ((EditText)root.findViewById(R.id.user_contactname)).getText().toString();
				String userRequest = ((EditText)root.findViewById(R.id.user_request)).getText().toString();

				// Returns only when both fields are empty; one filled field is enough to submit.
				if (TextUtils.isEmpty(contactName)&&TextUtils.isEmpty(userRequest))
					return;

				String defaultContactName = getActivity().getString(R.string.user_contactname);
				String defaultRequest = getActivity().getString(R.string.user_request);

				// Skips the send when both fields still hold the resource default texts, or when
				// both match the last pair sent. Sending "Anna"/"help" twice submits once;
				// changing either field allows a new send.
				if ((defaultContactName.equals(contactName)&&defaultRequest.equals(userRequest))||
					(savedContactName.equals(contactName)&&savedRequest.equals(userRequest)))
					return;

				// Stored before the listener call, so a repeat click with the same text is
				// filtered from now on.
				savedContactName = contactName;
				savedRequest = userRequest;

				listener.submitRequest(contactName, userRequest);
			}
		});
	}

	/**
	 * Any count above zero gives the yellow light and waiting text; zero or a negative count gives
	 * the orange light and no-operator text.
	 */
	public void setOperatorsAvailable(int numOfOperators)
	{
		if (rootView==null)
		{
			AppLog.logDebug("IdentificationFragment", "onOperatorsAvailable null view");
			return;
		}
		final TextView status_text = rootView.findViewById(R.id.status_identification_text);
		final ImageView status_image = rootView.findViewById(R.id.status_identification_image);

		status_image.setImageResource(numOfOperators>0 ? R.drawable.led_yellow : R.drawable.led_orange);
		status_text.setText(numOfOperators>0 ? R.string.waiting_for_operator : R.string.no_available_operator);
	}

	/**
	 * Returns false and changes nothing when the view is gone, otherwise true. The status is set
	 * to waiting whatever the operator count was.
	 */
	public boolean updateReadyState()
	{
		if (rootView==null)
		{
			AppLog.logDebug("IdentificationFragment", "onReadyToConnect null view");
			return false;
		}
		setFormLoading(false);

		final TextView status_text = rootView.findViewById(R.id.status_identification_text);
		final ImageView status_image = rootView.findViewById(R.id.status_identification_image);

		status_image.setImageResource(R.drawable.led_yellow);
		status_text.setText(R.string.waiting_for_operator);
		((TextView)rootView.findViewById(R.id.identification_text)).setText(session.getClientName());

		// The contact name field is hidden first and shown again only in the session-code branch
		// when identification is used.
		EditText editText = rootView.findViewById(R.id.user_contactname);
		if (editText!=null)
			editText.setVisibility(View.GONE);

		// The privacy button is shown only when the core has a non-empty proxy host.
		rootView.findViewById(R.id.btn_privacy).setVisibility(TextUtils.isEmpty(session.getProxyHost()) ? View.GONE : View.VISIBLE);

		// Exactly one of the session and identification boxes ends up visible.
		if (session.hasNoIdentificationValues()) // Use session data
		{
			setRowVisible(R.id.box_data_identification, false);
			setRowVisible(R.id.box_data_session, true);
			setRowText(R.id.row_session_data, session.getSessionCode());
			showRow(R.id.row_session);

			if (session.isUseIdentification())
			{
				setRowVisible(R.id.box_contactname, true);
				editText.setVisibility(View.VISIBLE);
			}
		}
		else	// Use the identification data
		{
			setRowVisible(R.id.box_data_session, false);
			setRowVisible(R.id.box_data_identification, true);

			// Each of rows 1 to 3 appears only when its label session value is non-empty, and its
			// data comes from the identification value under the matching key. This method never
			// hides these rows.
			String text = session.getSessionValue("row1Label");
			if (!TextUtils.isEmpty(text))
			{
				setRowText(R.id.row1_label, text);
				setRowText(R.id.row1_data, session.getIdentificationValue("row1Data"));
				showRow(R.id.row1);
			}

			text = session.getSessionValue("row2Label");
			if (!TextUtils.isEmpty(text))
			{
				setRowText(R.id.row2_label, text);
				setRowText(R.id.row2_data, session.getIdentificationValue("row2Data"));
				showRow(R.id.row2);
			}

			text = session.getSessionValue("row3Label");
			if (!TextUtils.isEmpty(text))
			{
				setRowText(R.id.row3_label, text);
				setRowText(R.id.row3_data, session.getIdentificationValue("row3Data"));
				showRow(R.id.row3);
			}
			if (session.isStatusSet()) // Remaining time to display?
			{
				// The status is shown through FormatUtils.formatDuration; only a value below zero
				// changes the text colour.
				int status = session.getStatus();
				setRowText(R.id.row4_data, FormatUtils.formatDuration(status));

				// Negative time left? Use the negative color
				if (status<0)
				{
					TextView textView = rootView.findViewById(R.id.row4_data);
					if (textView!=null)
						textView.setTextColor(getResources().getColor(R.color.seconds_left_negative));
				}
				showRow(R.id.row4);
			}
		}

		return true;
	}

	private void showRow(int row_view_id)
	{
		setRowVisible(row_view_id, true);
	}
	/**
	 * Missing view ids are ignored; the text is logged before lookup.
	 */
	private void setRowText(int row_text_id, final String text)
	{
		AppLog.logDebug("IdentificationFragment", "setRowText " + text);
		TextView textView = rootView.findViewById(row_text_id);
		if (textView==null)
			return;
		textView.setText(text);
	}

	private void setRowVisible(int row_view_id, boolean isVisible)
	{
		// The id must refer to a LinearLayout, or the inferred cast throws ClassCastException.
		LinearLayout row = rootView.findViewById(row_view_id);
		if (row==null)
			return;

		row.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each call posts its own hide after 1000 ms, so an earlier call's hide can end a later
	 * display sooner.
	 */
	public void showSentFeedback()
	{
		// Small feedback text
		final TextView sent_label = rootView.findViewById(R.id.sent);
		sent_label.setVisibility(View.VISIBLE);

		// Hide text after 1 second
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				sent_label.setVisibility(View.GONE);
			}
		}, 1000);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The session is fetched here, so the click handlers and updateReadyState need
		// onActivityCreated to have run first.
		session = LiveLetApplication.getCore();

		rootView.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String proxyHost = session.getProxyHost();
				if (!proxyHost.startsWith("http://") && !proxyHost.startsWith("https://"))
					proxyHost = "http://" + proxyHost;
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(proxyHost));
				startActivity(myIntent);
			}
		});

		// Starts in the loading state; showForm or updateReadyState brings the form back.
		setFormLoading(true);
	}

	// Container Activity must implement this interface
	public interface OnIdentificationFragmentListener
	{
		public void submitRequest(String contactName, String request);
		public void cancel();
		public void onIdentifyChanged();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast failure is rethrown with a message naming the activity.
			listener = (OnIdentificationFragmentListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnIdentificationFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false; rootView is assigned later, in onViewCreated.
		return inflater.inflate(R.layout.fragment_identification, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each time the fragment resumes, the host is told to cancel.
		listener.cancel();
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
}
