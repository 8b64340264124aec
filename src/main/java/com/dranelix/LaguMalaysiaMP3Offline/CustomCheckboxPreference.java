package com.dranelix.LaguMalaysiaMP3Offline;

import android.support.v7.preference.CheckBoxPreference;

/**
 A derivation of {@link CheckBoxPreference} whose title is not limited to a single line, so a long title wraps over several lines.
 &nbsp;
 This is implemented by overriding {@link #onBindViewHolder}, which is handed the view holder of the preference's row.
 */
public class CustomCheckboxPreference extends android.support.v7.preference.CheckBoxPreference {

	public CustomCheckboxPreference(android.content.Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(android.content.Context context, android.util.AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(android.support.v7.preference.PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// android.R.id.title is the title view of the standard preference layouts. A custom layout
		// without it yields null, which is skipped.
		final android.widget.TextView textView = (android.widget.TextView) holder.findViewById(android.R.id.title);
		if (textView != null) {
			// This runs after super binds the row, so it overrides the single-line setting applied
			// during binding and lets long titles wrap.
			textView.setSingleLine(false);
		}
	}
}
