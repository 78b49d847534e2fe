/*
 * Shows a feedback popup. When it is created with a list, it first asks a yes or no question;
 * without a list, it shows the email and text form straight away. Sending posts the text to the
 * server without waiting for a reply, marks rating as never again, shows a thank-you message and
 * closes itself after a delay. close() removes the rating item from the list and pops the "rating"
 * back-stack entry. While the app is in the background it retries every two seconds instead.
 */
package de.fenrorel.player;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class feedbackMeldung extends Fragment {
	private View m_rootView;
	private Button m_btnOk;
	private Button m_btnNo;
	private Button m_btnSendFeedback;
	private EditText m_email;
	private EditText m_text;
	private TextView m_message;
	private TextView m_nachricht_title;
	private boolean m_has_closed = false;
	private fenrorelListActivity m_list = null;
	
	/**
	 * This constructor adds the fragment to the container itself, under the back-stack name
	 * "rating" that close() later pops to.
	 */
	public feedbackMeldung(fenrorelListActivity list) {
		m_list = list;
	    final FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
	    
	    final FragmentTransaction ft = manager.beginTransaction();

	    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
	    // Replace the contents of the container with the new fragment
	    ft.add(R.id.fragment_container, feedbackMeldung.this);
	    // Apply the changes
	    ft.addToBackStack("rating");
	    ft.commit();

	}
	
	
	/**
	 * With no list, m_list stays null. onCreateView then opens directly on the form, and the
	 * caller has to add the fragment itself.
	 */
	public feedbackMeldung() {
	}
	
	/**
	 * The guard only blocks calls after a successful pop. Each background retry runs the
	 * removeRatingItem call below again before the foreground check.
	 */
	public void close() {
		if(m_has_closed) {
			return;
		}
		if(m_list != null) {
			m_list.removeRatingItem();
		}
		// Popping the back stack is deferred until the activity is in the foreground. The delayed
		// call re-enters close() because m_has_closed is still false.
		if(MainActivity.getInstance().m_isforeground == false) {
			// retry once the app is back in the foreground
			new Handler().postDelayed(feedbackMeldung.this::close, 2000);
			return;
		}
		m_has_closed = true;
		final FragmentManager manager = MainActivity.getInstance().getSupportFragmentManager();
		
		// This pops back to and including the "rating" entry, so the whole popup goes in one step.
		manager.popBackStack("rating", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		m_rootView = inflater.inflate(R.layout.feedback_app, container, false);
		m_btnOk = m_rootView.findViewById(R.id.ja);
		m_btnNo = m_rootView.findViewById(R.id.no);
		m_btnSendFeedback = m_rootView.findViewById(R.id.send_feedback);
		m_email = m_rootView.findViewById(R.id.email);
		m_message = m_rootView.findViewById(R.id.message);
		m_text = m_rootView.findViewById(R.id.text);
		m_nachricht_title = m_rootView.findViewById(R.id.nachricht_title);
		
		m_rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus closes the popup only when none of the form fields or the send
				// button has taken it over. Moving into the email field, for example, keeps the
				// popup open.
				if(!hasFocus && !m_email.hasFocus() && !m_text.hasFocus() && !m_btnSendFeedback.hasFocus()) {
					close();
				}
			}
		});
		
		// posted: while adding the view the fragment manager hides it once, which takes the focus
		m_rootView.post(m_rootView::requestFocus);
		// Yes switches from the question to the feedback form and prefills the stored user email.
		// The list-less case below applies the same switch at creation.
		m_btnOk.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	m_nachricht_title.setVisibility(View.VISIBLE);
		    	m_btnNo.setVisibility(View.GONE);
		    	m_btnOk.setVisibility(View.GONE);
		    	m_message.setVisibility(View.GONE);
		    	m_btnSendFeedback.setVisibility(View.VISIBLE);
		    	m_email.setVisibility(View.VISIBLE);
		    	m_text.setVisibility(View.VISIBLE);
		    	String mail = MySettings.getInstance().get("user_email");
		    	m_email.setText(mail);
		    }
		});
		if(m_list == null) {
			m_nachricht_title.setVisibility(View.VISIBLE);
			m_btnNo.setVisibility(View.GONE);
			m_btnOk.setVisibility(View.GONE);
			m_message.setVisibility(View.GONE);
			m_btnSendFeedback.setVisibility(View.VISIBLE);
			m_email.setVisibility(View.VISIBLE);
			m_text.setVisibility(View.VISIBLE);
			String mail = MySettings.getInstance().get("user_email");
			m_email.setText(mail);
		}
		
		m_rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
			    close();
			}
		});
		m_btnSendFeedback.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Empty text sends nothing. The delayed close below still runs, so the popup
		    	// disappears after four seconds either way.
		    	if(m_text.getText().toString().length() > 0) {
		    		String email = m_email.getText().toString();
		    		String text = "Feedback von Android App de.fenrorel.player fenrorel Radio-App Version 4.35" + "\n" +
		    						"Android Version: " + Build.VERSION.SDK_INT + "\n" + "\n" +
		    						m_text.getText().toString();
		    		// The regex \n matches each newline, so the header lines and the user's text
		    		// reach the server as HTML line breaks, for example "a\nb" becomes "a<br>b".
		    		text = text.replaceAll("\\n", "<br>");
		    		
		    		JSONObject params = new JSONObject();
		    		try {
		    			params.put("actionName", "sendReview");
		    			params.put("body", text);
		    			params.put("reply_to", email);
		    		} catch (JSONException e) {
		    			e.printStackTrace();
		    		}
		    		DownloadManagerThread dlt = new DownloadManagerThread();
		    		// A null listener means no reply is delivered back here. Success or failure of
		    		// the send is not checked.
		    		dlt.sendRequest(params, null, 0, RequestCode.REQ_SendFeedback.ordinal());

		    		// Sending feedback disables future rating prompts, just as the No button does.
		    		MySettings.getInstance().ratingNeverAgain();
		    		m_btnSendFeedback.setVisibility(View.GONE);
		    		m_btnNo.setVisibility(View.GONE);
		    		m_email.setVisibility(View.GONE);
		    		m_text.setVisibility(View.GONE);
		    		m_nachricht_title.setVisibility(View.GONE);
		    		m_message.setText("Vielen Dank!" + "\n" + "\n" + "Dein Feedback wurde an uns übermittelt.");
		    		m_message.setVisibility(View.VISIBLE);  		
		    	}
		        new Handler().postDelayed(
		                () -> close()
		            , 4000);
		    }
		});
		
		m_btnNo.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	MySettings.getInstance().ratingNeverAgain();
				close();
		    }
		});

		return m_rootView;
	}

}
