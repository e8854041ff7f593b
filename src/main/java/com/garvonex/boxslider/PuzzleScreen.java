package com.garvonex.boxslider;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.util.AttributeSet;

/**
 * The campaign's board: a PuzzleScreenUser that loads its levels, with their three hints, from
 * the group's list in Levels. Past the group's last level it posts message 6 (group over).
 */
public class PuzzleScreen extends PuzzleScreenUser {

	int group = 0;

	public PuzzleScreen(Context context) {
		super(context);
	}

	public PuzzleScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PuzzleScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public void buildLevel(int level) {
		this.level = level;
		hintsFrom.clear();
		hintsTo.clear();
		undoList.clear();
		hint = 0;
		moves = 0;
		allowHint = true;
		playing = true;
		// Four numbers a hint: the from cell's row and column, then the to cell's.
		int[] hints = levels.getHints(group, level);
		for (int i = 0; i < hints.length; i += 4)
			addHint(new Point(hints[i], hints[i + 1]), new Point(hints[i + 2], hints[i + 3]));
		buildLevel(levels.getLevel(group, level));
	}

	public int getLevel() {
		return level;
	}

	@Override
	public void nextLevel() {
		if (level + 1 < levels.getSize(group)) {
			buildLevel(level + 1);
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 6;
			handler.sendMessage(msg);
		}
	}
}
