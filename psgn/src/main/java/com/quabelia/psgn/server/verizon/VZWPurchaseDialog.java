/*
 * Builds a code-only Android dialog whose layout is picked by an integer type: 1 is a
 * four-character PIN prompt, 2 is a price and product confirmation, and 7 is a one-button message.
 * The caller passes the activity, the type and two click listeners, sets the title, product, price
 * and error texts through setters, then calls build(). build() reads those fields only at that
 * moment, so later setter calls leave the built views unchanged. Each layout stacks a title bar
 * above a black container holding the content and a button row, and hangs the whole tree on the
 * dialog with addContentView.
 */
package com.quabelia.psgn.server.verizon;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quabelia.psgn.Utils;
import com.quabelia.psgn.server.PSGNServerUtils;

public class VZWPurchaseDialog extends Dialog {
	private Activity currentActivity;
	private int dialogType;
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;
	private String errorMessage;
	private String titleText;
	private String productText;
	private String priceText;
	/**
	 * Width of the input fields. The PIN field treats it as dp and converts it to pixels, while
	 * createFormElement passes it to setWidth as raw pixels.
	 */
	private int elementWidth = 70;

	public VZWPurchaseDialog(Activity activity, int dialogType,
			android.view.View.OnClickListener positiveListener,
			android.view.View.OnClickListener negativeListener) {
		// Android requires requestWindowFeature to run before any content is added, so the system
		// title is removed here; each layout draws its own title bar with createTitleElement.
		super(activity, android.R.style.Theme_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialogType = dialogType;
		currentActivity = activity;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
	}

	/**
	 * The negative listener gets null instead of a View, so it must not use its argument; the
	 * dialog is then dismissed after the listener runs.
	 */
	public void onBackPressed() {
		getNegativeListener().onClick(null);
		dismiss();
	}

	/**
	 * Any type other than 1, 2 or 7 adds no views, which leaves the dialog empty. Texts must be
	 * set before this call because the builders copy them into views.
	 */
	public void build() {
		switch (this.dialogType) {
		case 1:
			submitPinDialog();
			break;
		case 2:
			purchaseDialog();
			break;
		// Generic Dialog
		case 7:
			genericDialog();
			break;

		}
	}

	private void submitPinDialog() {

		// Set up Dialog Container
		LinearLayout dialogContainer = setupContainer();

		// set up Content Container
		LinearLayout contentContainer = setupContentContainer();

		final TextView topText = new TextView(this.getCurrentActivity());
		topText.setText("Please Enter Your PIN");
		topText.setTextSize(15);

		RelativeLayout pinWrapper = new RelativeLayout(
				this.getCurrentActivity());
		pinWrapper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The PIN field's width is elementWidth in dp, turned into pixels for this activity.
		EditText pinText = new EditText(this.getCurrentActivity());
		pinText.setWidth(PSGNServerUtils.dpToPixels(this.elementWidth,
				this.getCurrentActivity()));
		// A fixed id lets code that holds this dialog find the PIN field with findViewById(1).
		pinText.setId(1);
		// The phone input class brings up a phone keypad, and the LengthFilter below drops any
		// character past the fourth.
		pinText.setInputType(InputType.TYPE_CLASS_PHONE);
		pinText.setGravity(Gravity.CENTER);

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(4);
		pinText.setFilters(FilterArray);

		pinWrapper.setGravity(Gravity.CENTER);
		pinWrapper.setPadding(20, 20, 20, 20);
		pinWrapper.addView(pinText);

		// The error text appears only when it is non-null and non-empty. It is added before the
		// prompt, and addView appends in order, so the error shows at the top.
		if (this.errorMessage != null && !this.errorMessage.equalsIgnoreCase("")) {
			Utils.log("Error Message: " + this.errorMessage);
			final TextView error = new TextView(this.getCurrentActivity());
			error.setText(this.errorMessage);
			error.setTextColor(0xFFFB0202);
			error.setTextSize(15);
			error.setGravity(Gravity.CENTER_HORIZONTAL);
			contentContainer.addView(error);
		}

		// This replaces the 15, 0, 15, 10 padding that setupContentContainer set.
		contentContainer.setPadding(20, 20, 20, 20);
		contentContainer.addView(topText);
		contentContainer.addView(pinWrapper);

		dialogContainer.addView(contentContainer);

		// createButtons puts Cancel on the left and Confirm on the right; both buttons call the
		// listeners given to the constructor.
		dialogContainer.addView(createButtons("Confirm", "Cancel"));

		// The outer wrapper is vertical, so the title added next sits above the container.
		LinearLayout dialogWrapper = setupDialog();

		dialogWrapper.addView(this.createTitleElement(this.getTitleText()));

		dialogWrapper.addView(dialogContainer);

		this.addContentView(dialogWrapper, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	private void purchaseDialog() {

		// Set up Dialog Container
		LinearLayout dialogContainer = setupContainer();

		// set up Content Container
		LinearLayout contentContainer = setupContentContainer();

		final TextView priceText = new TextView(this.getCurrentActivity());
		// This local variable hides the field of the same name. The text is built by string
		// concatenation, so a price of "1.99" shows as "1.99 Unlimited uses", and a price never
		// set shows as "null Unlimited uses".
		priceText.setText(this.getPriceText()+" Unlimited uses");
		priceText.setTextSize(15);
		priceText.setTextColor(0xFFB2B2B2);
		priceText.setGravity(Gravity.CENTER);

		final TextView productDescription = new TextView(this
				.getCurrentActivity());
		productDescription.setText(this.getProductText());
		productDescription.setTextSize(15);
		productDescription.setTextColor(0xFFFFFFFF);
		productDescription.setGravity(Gravity.CENTER);

		// Same error rule as the PIN layout: the red line goes above the price only when the
		// message is non-empty.
		if (this.errorMessage != null && !this.errorMessage.equalsIgnoreCase("")) {
			Utils.log("Error Message: " + this.errorMessage);
			final TextView error = new TextView(this.getCurrentActivity());
			error.setText(this.errorMessage);
			error.setTextColor(0xFFFB0202);
			error.setTextSize(15);
			error.setGravity(Gravity.CENTER_HORIZONTAL);
			contentContainer.addView(error);
		}

		contentContainer.setPadding(20, 20, 20, 20);
		contentContainer.addView(priceText);
		contentContainer.addView(productDescription);

		dialogContainer.addView(contentContainer);

		// The positive listener fires on "Yes, I Agree" and the negative listener on Cancel.
		dialogContainer.addView(createButtons("Yes, I Agree", "Cancel"));

		LinearLayout dialogWrapper = setupDialog();

		dialogWrapper.addView(this.createTitleElement(this.getTitleText()));

		dialogWrapper.addView(dialogContainer);

		this.addContentView(dialogWrapper, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * This layout ignores the error and price fields and shows no positive button; its only button
	 * runs the negative listener.
	 */
	private void genericDialog() {

		// Set up Dialog Container
		LinearLayout dialogContainer = setupContainer();

		// set up Content Container
		LinearLayout contentContainer = setupContentContainer();

		final TextView productDescription = new TextView(this
				.getCurrentActivity());
		productDescription.setText(this.getProductText());
		productDescription.setTextSize(15);
		productDescription.setTextColor(0xFFFFFFFF);
		productDescription.setGravity(Gravity.CENTER);

		contentContainer.setPadding(20, 20, 20, 20);
		contentContainer.addView(productDescription);

		dialogContainer.addView(contentContainer);

		LinearLayout layout = new LinearLayout(this.getCurrentActivity());

		// TableRow.LayoutParams is a subclass of LinearLayout.LayoutParams, so the horizontal
		// LinearLayout honours its weight. As the only weighted child, the Ok button takes all the
		// spare width.
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, 0.50f);
		params.setMargins(5, 5, 5, 5);

		final Button noButton = new Button(this.getCurrentActivity());
		noButton.setLayoutParams(params);
		noButton.setText("Ok");
		noButton.setOnClickListener(this.getNegativeListener());
		noButton.setPadding(0, 15, 0, 15);
		noButton.setBackgroundColor(0xFFCDCDCD);

		layout.addView(noButton);

		layout.setPadding(10, 10, 10, 10);
		layout.setBackgroundColor(0xFF999999);

		dialogContainer.addView(layout);

		LinearLayout dialogWrapper = setupDialog();

		dialogWrapper.addView(this.createTitleElement(this.getTitleText()));

		dialogWrapper.addView(dialogContainer);

		this.addContentView(dialogWrapper, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * The title bar is dark grey and holds a centred 25sp white label. A null title leaves the
	 * label blank.
	 */
	private LinearLayout createTitleElement(String titleText) {
		// Parent container that holds the Text View
		LinearLayout layout = new LinearLayout(this.getCurrentActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setBackgroundColor(0xFF303030);

		// title
		TextView text = new TextView(this.getCurrentActivity());
		text.setGravity(Gravity.CENTER);
		text.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 0.50f));
		text.setText(titleText);
		text.setTextSize(25);
		text.setTextColor(0xFFFFFFFF);
		layout.addView(text);
		layout.setPadding(10, 15, 10, 15);
		return layout;
	}

	/**
	 * Builds a row with a label on the left and a numeric field capped at four characters on the
	 * right. The caller supplies the field's id so the value can be looked up later.
	 */
	private LinearLayout createFormElement(String textValue, int inputId) {
		// Parent container that holds the Text View
		LinearLayout layout = new LinearLayout(this.getCurrentActivity());

		// Holding Text
		TextView text = new TextView(this.getCurrentActivity());
		text.setLayoutParams(new TableLayout.LayoutParams(
				TableLayout.LayoutParams.WRAP_CONTENT,
				TableLayout.LayoutParams.WRAP_CONTENT, 0.50f));
		text.setText(textValue);
		text.setPadding(10, 0, 0, 0);
		text.setTextSize(15);
		layout.addView(text);

		// Input
		EditText formField = new EditText(this.getCurrentActivity());
		formField.setWidth(this.elementWidth);
		formField.setId(inputId);
		formField.setInputType(InputType.TYPE_CLASS_NUMBER);
		formField.setGravity(Gravity.LEFT);

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(4);
		formField.setFilters(FilterArray);

		layout.addView(formField);

		return layout;
	}

	/**
	 * Both buttons share one params object with weight 0.5, so they split the spare width equally.
	 * The negative button is added first, so it sits on the left.
	 */
	private LinearLayout createButtons(String positiveText, String negativeText) {
		LinearLayout layout = new LinearLayout(this.getCurrentActivity());

		// width, height, weight
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, 0.50f);
		params.setMargins(5, 5, 5, 5);

		// Purchase Button
		final Button yesButton = new Button(this.getCurrentActivity());
		yesButton.setLayoutParams(params);
		yesButton.setPadding(0, 15, 0, 15);
		yesButton.setText(positiveText);
		yesButton.setOnClickListener(this.getPositiveListener());
		// The positive button gets a pale blue vertical gradient with slightly rounded corners,
		// set in place of the stock button background.
		int[] colors = { 0xFFF4FBFE, 0xFFD3EAF9 };
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gd.setCornerRadius(2);
		yesButton.setBackgroundDrawable(gd);

		// Cancel Button
		final Button noButton = new Button(this.getCurrentActivity());
		noButton.setLayoutParams(params);
		noButton.setText(negativeText);
		noButton.setOnClickListener(this.getNegativeListener());
		noButton.setPadding(0, 15, 0, 15);
		noButton.setBackgroundColor(0xFFCDCDCD);

		layout.addView(noButton);
		layout.addView(yesButton);

		layout.setPadding(10, 10, 10, 10);
		layout.setBackgroundColor(0xFF999999);

		return layout;

	}

	/**
	 * Outer vertical holder; each builder adds the title first and the content container second.
	 */
	private LinearLayout setupDialog() {
		LinearLayout holder = new LinearLayout(this.currentActivity);

		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setGravity(Gravity.CENTER);

		return holder;
	}

	/**
	 * Container with a black background that fills its parent; content and buttons stack
	 * vertically inside it.
	 */
	private LinearLayout setupContainer() {
		LinearLayout dialogContainer = new LinearLayout(this.currentActivity);

		dialogContainer.setOrientation(LinearLayout.VERTICAL);
		dialogContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		dialogContainer.setBackgroundColor(0xFF000000);

		return dialogContainer;
	}

	/**
	 * Every builder calls setPadding(20, 20, 20, 20) on this container, so these defaults are
	 * always replaced.
	 */
	private LinearLayout setupContentContainer() {
		LinearLayout contentContainer = new LinearLayout(
				this.getCurrentActivity());

		contentContainer.setPadding(15, 0, 15, 10);
		contentContainer.setOrientation(LinearLayout.VERTICAL);

		return contentContainer;
	}

	public int getDialogType() {
		return dialogType;
	}

	/**
	 * Takes effect only when build() runs next; views already built stay as they are.
	 */
	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Only views created after this call use the new activity. The dialog window stays tied to the
	 * activity given to the constructor.
	 */
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public View.OnClickListener getPositiveListener() {
		return positiveListener;
	}

	/**
	 * Buttons copy the listener when they are built, so replacing it later does not change them.
	 * onBackPressed reads the negative listener each time it runs.
	 */
	public void setPositiveListener(View.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public View.OnClickListener getNegativeListener() {
		return negativeListener;
	}

	public void setNegativeListener(View.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Read only by the PIN and purchase layouts; a null or empty value hides the red error line.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getTitleText() {
		return titleText;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getProductText() {
		return productText;
	}

	/**
	 * Shown by the purchase and generic layouts.
	 */
	public void setProductText(String productText) {
		this.productText = productText;
	}

	public String getPriceText() {
		return priceText;
	}

	public void setPriceText(String priceText) {
		this.priceText = priceText;
	}

}
