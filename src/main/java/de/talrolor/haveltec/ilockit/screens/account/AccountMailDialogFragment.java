/*
 * Send checks the field in turn for empty, format and network, and only then builds a Volley
 * StringRequest whose body is the form-encoded mail and queues it. A success shows the subclass's
 * sent message and closes the dialog; a failure keeps it open and shows a toast chosen by the
 * error's type. Because the dialog is not cancelable, only Cancel or a success close it.
 */
package de.talrolor.haveltec.ilockit.screens.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.helper.Validator;
import de.talrolor.haveltec.ilockit.network.UtilsNetwork;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog that asks for the account's mail address and posts it, form-encoded as "email", to one
 * account endpoint of the server. The subclasses give the texts and the endpoint.
 */
abstract class AccountMailDialogFragment extends DialogFragment {

    private static final String LOG_TAG = AccountMailDialogFragment.class.getName();

    /**
     * Kept as a field because the send listener reads it after onCreateView returns.
     */
    private TextInputEditText etMail;

    /**
     * String resource ids, and further down the endpoint URL, that each subclass supplies.
     */
    protected abstract int getTitle();

    protected abstract int getMessage();

    protected abstract int getMailSentMessage();

    protected abstract String getUrl();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_account_mail, container, false);
        setCancelable(false);

        TextView tvTitle = view.findViewById(R.id.dialog_fragment_account_mail_title_tv);
        TextView tvMessage = view.findViewById(R.id.dialog_fragment_account_mail_message_tv);
        etMail = view.findViewById(R.id.dialog_fragment_account_mail_et);
        Button btnSend = view.findViewById(R.id.dialog_fragment_account_mail_send_btn);
        Button btnCancel = view.findViewById(R.id.dialog_fragment_account_mail_cancel_btn);

        tvTitle.setText(getTitle());
        tvMessage.setText(getMessage());

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mail = etMail.getText().toString().trim();
                // Empty is tested before format, so an empty field shows the empty message rather
                // than the invalid one.
                if (mail.equals("")) {
                    etMail.setError(getString(R.string.sign_in_error_mail_empty));
                } else if (!Validator.isEmailValid(mail)) {
                    etMail.setError(getString(R.string.sign_in_error_mail_not_valid));
                } else if (!Utils.isNetworkAvailable(getContext())) {
                    // A missing network shows a toast, not a field error, and sends nothing.
                    showError(getString(R.string.no_network_connection));
                } else {
                    sendMail(mail);
                }
            }
        });

        return view;
    }

    private void sendMail(final String mail) {
        // The answer body is not read; any successful answer counts as sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The host may be gone by the time the answer arrives.
                if (!isAdded()) {
                    return;
                }
                ToastHelper.makeToast(getActivity(), getString(getMailSentMessage()), Toast.LENGTH_LONG, R.layout.custom_toast_info, R.id.custom_toast_container);
                dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, "onErrorResponse: ", error);
                // getString needs an attached fragment, so a detached one returns before building
                // a message; the error is still logged above.
                if (!isAdded()) {
                    return;
                }
                // ClientError extends ServerError and NoConnectionError extends NetworkError, so
                // the subclasses are tested first.
                if (error instanceof ClientError || error instanceof AuthFailureError) {
                    // Client and auth errors show the text UtilsNetwork parses from the error.
                    showError(UtilsNetwork.parseVolleyError(error));
                } else if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    // Timeouts and refused connections share one message.
                    showError(getString(R.string.server_error_no_connection_to_server));
                } else if (error instanceof ServerError) {
                    showError(getString(R.string.server_error_server_could_not_be_found));
                } else if (error instanceof NetworkError) {
                    showError(getString(R.string.no_network_connection));
                } else {
                    // Any other VolleyError type, such as a parse error, gets the generic message.
                    showError(getString(R.string.toast_some_error_occurred));
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", mail);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        // Queued with the application context, so the queue does not hold this dialog's activity.
        VolleyRequestQueue.getInstance(StartApplication.getAppContext()).addToRequestQueue(stringRequest);
    }

    private void showError(String message) {
        // Uses getActivity(), so it only works while attached; the error path checks isAdded
        // first.
        ToastHelper.makeToast(getActivity(), message, Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
    }
}
