/*
 * Builds a dialog from four optional strings kept in the fragment arguments: a message, an image
 * URL, a link URL and the link's label. onCreateView reads them back and hides each part whose
 * string is null. The image is also hidden when loading it over the network fails. A tap on the
 * link opens the URL through the system and closes the dialog, just as the close button does.
 */
package de.talrolor.haveltec.ilockit.screens.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.ImageRequest;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.network.VolleyRequestQueue;

/**
 * Dialog for a push message: an image, a text and a button that opens a link. Parts the message
 * does not carry are hidden.
 */
public class FirebaseAdDialogFragment extends DialogFragment {

    /**
     * The keys must match the ones read in onCreateView; kept in the arguments bundle, the content
     * comes back when the system recreates the fragment.
     */
    public static FirebaseAdDialogFragment newInstance(String imageUrl, String buttonText, String buttonUrl, String dialogMessage) {
        Bundle args = new Bundle();
        args.putString("imageUrl", imageUrl);
        args.putString("buttonText", buttonText);
        args.putString("buttonUrl", buttonUrl);
        args.putString("dialogMessage", dialogMessage);

        FirebaseAdDialogFragment fragment = new FirebaseAdDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_firebase_ad, container, false);

        final ImageView ivImage = view.findViewById(R.id.dialog_fragment_firebase_ad_iv);
        TextView tvMessage = view.findViewById(R.id.dialog_fragment_firebase_ad_message_tv);
        Button btnLink = view.findViewById(R.id.dialog_fragment_firebase_ad_link_btn);
        Button btnClose = view.findViewById(R.id.dialog_fragment_firebase_ad_close_btn);

        final String imageUrl = getArguments().getString("imageUrl");
        final String buttonUrl = getArguments().getString("buttonUrl");
        String buttonText = getArguments().getString("buttonText");
        String dialogMessage = getArguments().getString("dialogMessage");

        // No message means no text line, and the image and buttons remain.
        if (dialogMessage != null) {
            tvMessage.setText(dialogMessage);
        } else {
            tvMessage.setVisibility(View.GONE);
        }

        if (imageUrl != null) {
            // Width and height limits of 0 mean Volley decodes the image at full size, and RGB_565
            // uses two bytes per pixel; if the request fails, the image view is hidden and the
            // rest of the dialog stays.
            VolleyRequestQueue.getInstance(getContext()).addToRequestQueue(new ImageRequest(imageUrl,
                    bitmap -> ivImage.setImageBitmap(bitmap), 0, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565,
                    error -> ivImage.setVisibility(View.GONE)));
        } else {
            // With no image URL no request is made at all.
            ivImage.setVisibility(View.GONE);
        }

        if (buttonUrl != null) {
            // Without a label the URL itself becomes the button text; a label without a URL is
            // ignored, because the whole button is hidden.
            btnLink.setText(buttonText != null ? buttonText : buttonUrl);
            btnLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW lets the system choose the app for the URL; the dialog is
                    // dismissed right after the activity is started.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(buttonUrl)));
                    dismiss();
                }
            });
        } else {
            btnLink.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without opening anything.
                dismiss();
            }
        });

        return view;
    }
}
