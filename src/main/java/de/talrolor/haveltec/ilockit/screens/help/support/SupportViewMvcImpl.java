/*
 * Builds the support form: subject, message and device fields, a submit button and an Android
 * version spinner. Submit taps and spinner picks go to every registered listener, and the activity
 * reads field text and sets errors through the getters and setters. The spinner's adapter keeps a
 * prompt as its last entry, hides it from the drop-down, and shows it as a hint while it is the
 * selection.
 */
package de.talrolor.haveltec.ilockit.screens.help.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SupportViewMvcImpl extends BaseObservableViewMvc<SupportViewMvc.Listener> implements SupportViewMvc {

    private TextInputEditText etSubject;
    private TextInputEditText etMessage;
    private TextInputEditText etDevice;
    private Button btnSubmit;
    private Spinner spApiVersion;

    public SupportViewMvcImpl(LayoutInflater inflater, ViewGroup container) {
        setRootView(inflater.inflate(R.layout.activity_support, container, false));

        etSubject = findViewById(R.id.activity_mail_support_subject_et);
        etMessage = findViewById(R.id.activity_mail_support_message_et);
        etDevice = findViewById(R.id.activity_mail_support_smartphone_et);
        btnSubmit = findViewById(R.id.activity_mail_support_submit_btn);
        spApiVersion = findViewById(R.id.activity_mail_support_api_spinner);

        // Each tap is passed to all listeners; checking the fields is left to them.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener: getListeners()) {
                    listener.onSubmitClicked();
                }
            }
        });

        spApiVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                for (Listener listener: getListeners()) {
                    // The item at the picked position goes out as an Object; with this adapter it
                    // is one of the version strings.
                    listener.onItemSelected(adapterView.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        initSpinner();
    }

    /**
     * Fills the spinner with nine version labels followed by the prompt from resources, then
     * selects the prompt.
     */
    private void initSpinner() {
        String[] androidVersions = {
                "KitKat (4.4 - 4.4.4)",
                "Lollipop (5.0 - 5.1.1)",
                "Marshmallow (6.0 - 6.0.1)",
                "Nougat (7.0 - 7.1.2)",
                "Oreo (8.0 - 8.1)",
                "Pie (9)",
                "Q (10)",
                "R (11)",
                "S (12)"
        };

        // The last item is the prompt; it is hidden from the list and shown as hint
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                // With ten items held, getCount reports 9, the prompt's index; a view asked for
                // that position gets its text cleared and the prompt set as its hint.
                if (position == getCount()) {
                    view = super.getView(position, convertView, parent);

                    ((TextView)view.findViewById(android.R.id.text1)).setText("");
                    ((TextView)view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                } else {
                    view = super.getView(position, convertView, parent);
                }
                return view;
            }

            @Override
            public int getCount() {
                // Reporting one item fewer than the adapter holds keeps the last item, the prompt,
                // out of the drop-down list.
                return super.getCount() - 1;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(androidVersions);
        // The prompt must be added last, because getCount and the hint branch both treat the final
        // item as the prompt.
        adapter.add(getContext().getString(R.string.select_android_api_version));

        spApiVersion.setAdapter(adapter);
        // adapter.getCount() is 9 here, the prompt's index, so the spinner starts on the prompt
        // rather than a version.
        spApiVersion.setSelection(adapter.getCount());
    }

    @Override
    public void setSubjectText(String msg) {
        etSubject.setText(msg);
    }

    @Override
    public String getSubjectText() {
        return etSubject.getText().toString();
    }

    @Override
    public String getMessageText() {
        return etMessage.getText().toString();
    }

    @Override
    public String getDeviceText() {
        return etDevice.getText().toString();
    }

    @Override
    public void setMessageErrorText(String msg) {
        etMessage.setError(msg);
    }

    @Override
    public void setSubjectErrorText(String msg) {
        etSubject.setError(msg);
    }

    @Override
    public boolean isSubjectEmpty() {
        // Only zero-length text counts as empty; a subject of spaces passes.
        return etSubject.getText().toString().equals("");
    }

    @Override
    public boolean isMessageEmpty() {
        return etMessage.getText().toString().equals("");
    }

}
