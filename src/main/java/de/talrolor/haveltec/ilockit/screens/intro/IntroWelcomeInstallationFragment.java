/*
 * Shows the installation page of the intro, whose text ends in two tappable video links built from
 * string resources.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;

public class IntroWelcomeInstallationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Init View
        View view = inflater.inflate(R.layout.fragment_intro_welcome_installation, container, false);
        TextView tvInstallationText = view.findViewById(R.id.textView12);
        // installation text followed by links to the installation videos
        String inputHTML = getString(R.string.intro_welcome_installation_text) + "<br /><a href=\"" + getString(R.string.montage_url) + "\">" + getString(R.string.to_video) + "</a><br /><a href=\"" + getString(R.string.montage_url_plus) + "\">" + getString(R.string.to_video_plus) + "</a>";

        tvInstallationText.setText(Html.fromHtml(inputHTML));
        //enable link:
        tvInstallationText.setMovementMethod(LinkMovementMethod.getInstance());


        return view;
    }
}
