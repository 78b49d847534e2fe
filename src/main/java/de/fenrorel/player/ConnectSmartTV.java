/*
 * Fragment that shows a code for linking a smart TV to the account. When m_is_connected is true,
 * onCreateView shows a spinner and sends a getAuthenticationCode request through
 * DownloadManagerThread 500 ms later. The reply arrives in onDownloadManagerThreadDone and is
 * shown as the code. Otherwise the fragment shows the prompt to enter account data. The OK button
 * calls close, which pops the fragment off the back stack.
 */
package de.fenrorel.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectSmartTV extends Fragment implements DownloadManagerThreadListener {

    /**
     * Read once in onCreateView, so it must be set before the view is created to choose between
     * requesting a code and showing the account prompt.
     */
    public Boolean m_is_connected = true;
    private TextView m_title;
    private TextView m_text;
    private TextView m_code_text;
    private TextView m_code_code;
    private Button m_btnok;
    private ProgressBar m_activityIndicator;
    /**
     * Guards close so the back stack is popped at most once.
     */
    private Boolean m_has_closed = false;
    private View m_rootView;

    /**
     * The constructor shows itself: it adds this fragment and pushes it onto the back stack under
     * "rating". close() pops that same name, so the two must match.
     * A fragment that the framework re-creates while restoring the activity is not added again.
     */
    public ConnectSmartTV() {
        if (!MainActivity.getInstance().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED))
            return;
        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.slide_out_right);
        transaction.add(R.id.fragment_container, this);
        transaction.addToBackStack("rating");
        transaction.commit();
    }

    public void close() {
        if(m_has_closed) return;
        // While MainActivity reports the app as not in the foreground, the pop is retried every 2
        // s on the calling thread's looper until the flag turns true.
        if(!MainActivity.getInstance().m_isforeground) {
            Handler handlerdelay = new Handler();
            handlerdelay.postDelayed(() -> close(), 2000);
            return;
        }
        m_has_closed = true;
        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
        // The inclusive pop by the constructor's back-stack name removes this entry and anything
        // added above it.
        fm.popBackStack("rating", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void getcode() {
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("actionName", "getAuthenticationCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        m_activityIndicator.setVisibility(View.VISIBLE);
        // Request id 0 and the REQ_ConnectSmartTV ordinal come back in the callback, which filters
        // on that code.
        new DownloadManagerThread().sendRequest(postdata,this,0,RequestCode.REQ_ConnectSmartTV.ordinal());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.connect_smarttv, container, false);
        m_title = m_rootView.findViewById(R.id.title);
        m_text = m_rootView.findViewById(R.id.text);
        m_code_text = m_rootView.findViewById(R.id.text_code_text);
        m_code_code = m_rootView.findViewById(R.id.text_code_code);
        m_btnok = m_rootView.findViewById(R.id.btn_ok);
        m_activityIndicator = m_rootView.findViewById(R.id.progressBar);
        ConnectSmartTV me = this;
        m_btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.close();
            }
        });

        m_code_code.setText("");

        if(m_is_connected) {
            Handler handlerdelay = new Handler();
            handlerdelay.postDelayed(() -> me.getcode(), 500);
            m_code_code.setVisibility(View.VISIBLE);
        } else {
            m_activityIndicator.setVisibility(View.INVISIBLE);
            m_text.setText(R.string.enteraccountdata);
            m_code_text.setText("");
            m_code_code.setVisibility(View.INVISIBLE);
        }

        return m_rootView;
    }

    @Override
    public void onDownloadManagerThreadDone(String resp, JSONObject postdata, int request_id, int request_code) {
        // View updates are posted to the main looper so they run on the UI thread, whichever
        // thread delivers the callback.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(request_code == RequestCode.REQ_ConnectSmartTV.ordinal()) {
                    m_activityIndicator.setVisibility(View.GONE);
                    // A null response only hides the spinner and leaves the code empty. The code
                    // field is read before result is checked, so a reply without it lands in the
                    // exception branch even when result is non-zero. Result 0 shows the code, and
                    // any other value shows a fixed error text.
                    if(resp != null) {
                        try {
                            JSONObject msg = new JSONObject(resp);
                            int result = msg.getInt("result");
                            String code = msg.getString("code");
                            if(result == 0) {
                                m_code_code.setText(code);
                            } else {
                                m_code_code.setText("unbekannter Fehler");
                            }
                        } catch (Exception e) {
                            m_code_code.setText("exception");
                        }
                    }
                }
            }
        });
    }

}
