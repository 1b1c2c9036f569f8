/*
 * Shows a dialog where the signed-in user rates an item with one to five stars and writes a short
 * comment, then hands the edited Slot back through a callback. The Slot's rank drives the UI: each
 * star tap sets the rank, and updateStars redraws the stars and swaps the hint text. A text
 * watcher keeps the character count current and disables saving at 100 characters. On save, a rank
 * of zero is refused, empty text falls back to the hint for the current rank, and the result is
 * written into the same Slot passed to the constructor.
 */
package com.torsazo.appstore.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.ui.view.CircleNetworkImageView;
import com.torsazo.assistant.account.AccountHelper;
import com.torsazo.assistant.account.data.model.Account;
import com.torsazo.assistant.account.data.info.AccountInfo;

import java.util.ArrayList;

public class CommentDialog extends AlertDialog {

	private Context context;
	/**
	 * Edited in place: star taps set its rank and save sets its title, so the caller's own object
	 * is the one returned through onCommentSaved.
	 */
	private Slot comment;
	private CommentCallback callback;

	private TextView nameView;
	private CircleNetworkImageView avatarView;
	private EditText contentInput;
	private TextView inputHintView, scoreHintView;
	private LinearLayout scorePanel;
	private View cancelButton, saveButton;

	public static interface CommentCallback {
		public void onCommentSaved(Slot comment);
	}

	public CommentDialog(Context context, Slot comment, CommentCallback callback) {
		super(context);
		this.context = context;
		this.comment = comment;
		this.callback = callback;
	}

	/**
	 * Views are looked up after setContentView because they live in the inflated layout; the
	 * counter starts at 0 until prefilled text replaces it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.search);
		View contentView = getLayoutInflater().inflate(R.layout.app_comment_dialog, null);
		setContentView(contentView);

		nameView = (TextView) contentView.findViewById(R.id.name);
		avatarView = (CircleNetworkImageView) findViewById(R.id.avatar);
		contentInput = (EditText) contentView.findViewById(R.id.content);
		scorePanel = (LinearLayout) contentView.findViewById(R.id.score_panel);
		scoreHintView = (TextView) contentView.findViewById(R.id.score_hint);
		inputHintView = (TextView) contentView.findViewById(R.id.input_hint);
		inputHintView.setText(getContext().getResources()
				.getString(R.string.app_comment_input_hint, 0));

		initUserInfo();

		// With an existing comment, its title is prefilled and the counter shows its length, e.g.
		// a 12-character title shows 12; a null title counts as 0.
		if (comment != null) {
			contentInput.setText(comment.getTitle());
			final int countOfWords = comment.getTitle() == null ? 0 : comment.getTitle().length();
			inputHintView.setText(getContext().getResources()
					.getString(R.string.app_comment_input_hint, countOfWords));
		}
		// Star tags and click listeners are set first, then updateStars paints the stars and the
		// hint for the current rank.
		initStars();

		updateStars();
		// Added after the prefill, so setting the initial text does not pass through the watcher.
		contentInput.addTextChangedListener(new CommentTextWatcher(""));
		cancelButton = contentView.findViewById(R.id.cancle);
		saveButton = contentView.findViewById(R.id.save);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String commentContent = contentInput.getText().toString();
				// A rank of 0 means no star was picked; saving is refused with a toast and the
				// dialog stays open.
				if (comment.getRank() == 0) {
					Toast.makeText(getContext(), R.string.no_scores, Toast.LENGTH_SHORT).show();
				} else {
					// Empty text is replaced by the input hint, which updateStars set to the
					// string for the current rank.
					if (TextUtils.isEmpty(commentContent)){
						commentContent = contentInput.getHint().toString();
					}
					comment.setTitle(commentContent);
					callback.onCommentSaved(comment);
					dismiss();
				}
			}
		});
		// Asks for the soft keyboard to be shown when the dialog opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Indexed by rank: entry 0 is the no-star text and entries 1 to 5 match star counts, so a rank
	 * must stay within 0..5 for updateStars to find a hint.
	 */
	static ArrayList<Integer> starHints = new ArrayList<Integer>();

	static {
		starHints.add(R.string.comment_star0_default);
		starHints.add(R.string.comment_star1_default);
		starHints.add(R.string.comment_star2_default);
		starHints.add(R.string.comment_star3_default);
		starHints.add(R.string.comment_star4_default);
		starHints.add(R.string.comment_star5_default);
	}

	View.OnClickListener starClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the star's 1-based position set in initStars, so tapping the third star
			// sets the rank to 3.
			int count = (Integer) v.getTag();
			comment.setRank(count);
			updateStars();
		}
	};

	void initStars() {
		// Assumes the score panel's first five children are ImageViews, one per star.
		for (int i = 0; i < 5; ++i) {
			ImageView starView = (ImageView) scorePanel.getChildAt(i);
			starView.setTag(i + 1);
			starView.setOnClickListener(starClickListener);
		}
	}

	void initUserInfo() {
		final Account account = AccountInfo.getAccount();
		final String prefix = context.getResources().getString(R.string.comment_person);

		if (!TextUtils.isEmpty(account.nickName)){
			nameView.setText(prefix + account.nickName);
		} else {
			nameView.setText(prefix + AccountHelper.getUserName());
		}

		if (account.headUrl != null) {
			avatarView.setImage(account.headUrl, true);
		}
	}

	/**
	 * Example: rank 3 loads comment_star3_default into both the input hint and the score label,
	 * fills stars 0 to 2 and empties stars 3 and 4.
	 */
	void updateStars() {
		final int count = comment.getRank();
		String star = getContext().getResources().getString(starHints.get(count));
		contentInput.setHint(star);
		scoreHintView.setText(star);

		for (int i = 0; i < 5; ++i) {
			ImageView starView = (ImageView) scorePanel.getChildAt(i);
			starView.setTag(i + 1);
			if (i < count) {
				starView.setImageResource(R.drawable.comment_star_1);
			} else {
				starView.setImageResource(R.drawable.comment_star_0);
			}
		}
	}

	class CommentTextWatcher implements android.text.TextWatcher {
		final String text;

		CommentTextWatcher(String text) {
			this.text = text;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean enabled = true;
			// The limit is inclusive: 99 characters leave save enabled, while 100 or more show the
			// error and disable it. The counter updates on every change.
			boolean tooLong = s != null && s.length() >= 100;
			if (tooLong) {
				contentInput.setError(getContext().getString(R.string.commet_too_long));
				enabled = false;
			}
			inputHintView.setText(getContext().getResources()
					.getString(R.string.app_comment_input_hint, s.length()));
			saveButton.setEnabled(enabled);
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
}
