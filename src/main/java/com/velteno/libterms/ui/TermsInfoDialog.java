/*
 * Dialog that shows a message and an accept button from the info_dialog layout in localePackage,
 * styled by a TermsUIConfig. The constructor inflates and sets the layout, so setMessage and
 * setAcceptButton can find their views before the dialog is shown. onCreate then applies the
 * config's colours and images. Every view is found by resource name in localePackage, not by a
 * compiled R id.
 */
package com.velteno.libterms.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.utils.GraphicsUtils;

class TermsInfoDialog extends Dialog {

	private final TermsUIConfig config;
	private final String localePackage;

	public TermsInfoDialog(Context context, int theme, TermsUIConfig config,
			String localePackage) {
		super(context, theme);
		this.config = config;
		this.localePackage = localePackage;
		Resources res = context.getResources();
		int dialogLayoutId = res.getIdentifier("info_dialog", "layout",
				localePackage);
		View dialogContent = View.inflate(context, dialogLayoutId, null);
		setContentView(dialogContent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyConfiguredTheme();
	}

	private void applyConfiguredTheme() {
		Window window = getWindow();
		// A transparent window background lets the layout's own background, possibly replaced
		// below, show without the theme's window background behind it.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		Button acceptButton = (Button) findViewById(getContext()
				.getResources().getIdentifier(
						"velteno_dialogAcceptButton",
						"id", localePackage));
		// Each config field is nullable; a null leaves the layout's own value in place.
		if (config.acceptButtonTextColor != null) {
			acceptButton.setTextColor(config.acceptButtonTextColor);
		}
		// Zero is skipped here too, since DefaultThemeFactory stores 0 for a drawable it could not
		// resolve.
		if (config.acceptButtonBackgroundImage != null
				&& config.acceptButtonBackgroundImage != 0) {
			StateListDrawable drawable = GraphicsUtils
					.createStateListDrawableForButtonUsingResource(getContext(),
							config.acceptButtonBackgroundImage);
			GraphicsUtils.setBackground(acceptButton, drawable);
		}

		if (config.labelColor != null) {
			TextView label = (TextView) findViewById(getContext()
					.getResources().getIdentifier(
							"velteno_dialogMessage", "id",
							localePackage));
			label.setTextColor(config.labelColor);
		}

		if (config.activityBackgroundImage != null) {

			View view = findViewById(getContext().getResources()
					.getIdentifier("velteno_dialog", "id",
							localePackage));
			// Unlike the button image, 0 is not filtered out here, and setBackgroundResource(0)
			// clears the view's background.
			view.setBackgroundResource(config.activityBackgroundImage);
		}

	}

	public void setMessage(CharSequence message) {
		TextView dialogMessage = (TextView) findViewById(getContext()
				.getResources().getIdentifier("velteno_dialogMessage",
						"id", localePackage));

		dialogMessage.setText(message);
	}

	public void setAcceptButton(String acceptButtonText) {
		Button button = (Button) findViewById(getContext().getResources()
				.getIdentifier("velteno_dialogAcceptButton", "id",
						localePackage));
		// Visibility is forced on whatever the layout sets, and a click does nothing but dismiss
		// the dialog.
		button.setVisibility(View.VISIBLE);
		button.setText(acceptButtonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
