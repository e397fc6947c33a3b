/*
 * Inflates the About layout and provides setters that write text into its views, render HTML links
 * as clickable text, and reformat the expiry date. A validity flag, set at construction and
 * changed through setGpsSubscriptionLicenseValid, drives configExpireDateViews. That method shows
 * or hides the expiry explanation and switches the date between normal primary-colored and bold
 * red text. A click on the license button is forwarded to every registered listener.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import android.graphics.Typeface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class AboutViewMvcImpl extends BaseObservableViewMvc<AboutViewMvc.Listener> implements AboutViewMvc {
    /**
     * Output format: two-digit day, month, then four-digit year, separated by dots.
     */
    public static final String DATE_TIME_PATTERN = "dd.MM.yyyy";
    /**
     * The literal text "null" is handled like a missing date.
     */
    public static final String EXPIRE_DATE_NULL_STRING = "null";
    /**
     * Zone attached when parsing the expiry, since the trimmed text carries no offset.
     */
    public static final String TIME_ZONE = "Europe/Paris";

    private final TextView tvAppVersion;
    private final TextView tvFirmwareVersion;
    private final TextView tvExpireDate;
    private final TextView tvLegal;
    private final TextView tvTerms;
    private final TextView tvDataPrivacy;
    private final Button btnLicenseAndCredits;
    private final TextView tvExpireDateExplanation;
    private boolean isGpsSubscriptionLicenseValid;

    /**
     * setRootView must run first because findViewById searches that root. The flag is stored
     * before configExpireDateViews reads it.
     */
    public AboutViewMvcImpl(LayoutInflater inflater, ViewGroup parent, boolean isSubscriptionLicenseValid) {
        // The root is not attached here; the caller sets it as content.
        setRootView(inflater.inflate(R.layout.activity_about, parent, false));
        isGpsSubscriptionLicenseValid = isSubscriptionLicenseValid;

        tvAppVersion = findViewById(R.id.activity_about_version_name_tv);
        tvFirmwareVersion = findViewById(R.id.activity_about_firmwareversion_tv);
        tvExpireDate = findViewById(R.id.activity_about_expire_date_tv);
        tvLegal = findViewById(R.id.infoTvLegal);
        tvTerms = findViewById(R.id.infoTvTerms);
        tvDataPrivacy = findViewById(R.id.infoDataPrivacy);
        btnLicenseAndCredits = findViewById(R.id.activity_about_license_credits_btn);
        tvExpireDateExplanation = findViewById(R.id.activity_about_expire_date_explanation_tv);

        configExpireDateViews();

        btnLicenseAndCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onLicenseAndCreditClicked();
                }
            }
        });
    }

    /**
     * INVISIBLE rather than GONE keeps the explanation's space, so the layout does not shift when
     * validity changes.
     */
    private void configExpireDateViews() {
        if (isGpsSubscriptionLicenseValid) {
            tvExpireDateExplanation.setVisibility(View.INVISIBLE);
            // reset coloring
            tvExpireDate.setTextColor(getContext().getResources().getColor(R.color.primary_text));
            tvExpireDate.setTypeface(null, Typeface.NORMAL);
        } else {
            // make explanation visible
            tvExpireDateExplanation.setVisibility(View.VISIBLE);
            // color date red
            tvExpireDate.setTextColor(getContext().getResources().getColor(R.color.alarmRed));
            tvExpireDate.setTypeface(null, Typeface.BOLD);

        }
    }

    @Override
    public void setGpsSubscriptionLicenseValid(boolean isSubscriptionLicenseValid) {
        isGpsSubscriptionLicenseValid = isSubscriptionLicenseValid;
        // Styling is reapplied at once so the change shows without another call.
        configExpireDateViews();
    }

    @Override
    public void setFirmwareVersionText(String firmwareVersionText) {
        tvFirmwareVersion.setText(firmwareVersionText);
    }

    @Override
    public void setAppVersionText(String appVersionText) {
        tvAppVersion.setText(appVersionText);
    }

    @Override
    public void setExpireDate(String date) {
        String expireDate = "";
        if (date == null || date.equals(EXPIRE_DATE_NULL_STRING)) {
            // Update nothing: but set '- ' to signal nothing there or where was an attempt to retrieve it
            expireDate = "-";
        } else if (date.isEmpty()) {
            // Update nothing: is not GPS device
        } else {
            // Got something -> format it
            ZonedDateTime zDate = ZonedDateTime.parse(StartApplication.getLock().getExpireDate().substring(0, 19), DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.of(TIME_ZONE)));
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(DATE_TIME_PATTERN);
            // Only the calendar date survives, so the time of day and the zone do not appear on
            // screen.
            expireDate = zDate.toLocalDate().format(dateTimeFormatter);
        }
        tvExpireDate.setText(expireDate);
    }

    @Override
    public void setLegalText(String text) {
        // fromHtml turns the anchor into a link span, and LinkMovementMethod lets a tap on it open
        // the URL.
        tvLegal.setText(Html.fromHtml(text));
        tvLegal.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void setTermsText(String text) {
        tvTerms.setText(Html.fromHtml(text));
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setDataPrivacyText(String text) {
        tvDataPrivacy.setText(Html.fromHtml(text));
        tvDataPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
