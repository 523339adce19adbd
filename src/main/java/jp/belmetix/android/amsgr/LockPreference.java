/*
 * Settings entry whose dialog shows two masked password fields, one for the current password and
 * one for the new one. When the dialog closes with OK, the current text is checked with
 * AppSettings.isLockPassword and the result goes to the change listener. The new text is persisted
 * only if the password matched and the listener accepted. While the dialog is open, both typed
 * values survive a configuration change through SavedState.
 */
package jp.belmetix.android.amsgr;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.belmetix.android.amsgr.config.AppSettings;

/**
 * 鍵付きメッセージのパスワード変更
 * 現在のパスワードが合っている時だけ新しいパスワードを保存し、成否をリスナーへ渡す
 */
public class LockPreference extends DialogPreference {

	private EditText currentInput;
	private EditText newInput;

	public LockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Text class combined with the password variation, so the typed characters are hidden.
	 */
	private EditText createInput(Context context, String hint) {
		final EditText input = new EditText(context);
		input.setHint(hint);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return input;
	}

	@Override
	protected View onCreateDialogView() {
		final Context context = getContext();
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		currentInput = createInput(context, context.getString(R.string.lock_pw_current));
		newInput = createInput(context, context.getString(R.string.lock_pw_new));
		layout.addView(currentInput);
		layout.addView(newInput);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			final boolean matched = AppSettings.isLockPassword(
					currentInput.getText().toString());
			// The listener is always called, so it also hears about a wrong password. Because of
			// the short-circuit, a false from the listener stops the save even when the password
			// matched.
			if (callChangeListener(matched) && matched) {
				persistString(newInput.getText().toString());
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// With no dialog showing there is nothing typed to keep, so the base state is returned
		// alone and restore takes the plain path.
		if (getDialog() == null || !getDialog().isShowing()) {
			return superState;
		}
		final SavedState state = new SavedState(superState);
		state.current = currentInput.getText().toString();
		state.next = newInput.getText().toString();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		final SavedState saved = (SavedState) state;
		// The base state is restored first, because DialogPreference reopens its dialog there and
		// so creates the two fields that are filled next.
		super.onRestoreInstanceState(saved.getSuperState());
		currentInput.setText(saved.current);
		newInput.setText(saved.next);
	}

	/**
	 * ダイアログ表示中に入力された文字列
	 */
	static class SavedState extends BaseSavedState {
		/**
		 * Parcelable requires a public static field named CREATOR, which is used to rebuild the
		 * state from a parcel.
		 */
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();

		String current;
		String next;

		/**
		 * Reads the two strings in the same order writeToParcel writes them: the current password
		 * first, then the new one.
		 */
		SavedState(Parcel source) {
			super(source);
			current = source.readString();
			next = source.readString();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(current);
			dest.writeString(next);
		}
	}
}
