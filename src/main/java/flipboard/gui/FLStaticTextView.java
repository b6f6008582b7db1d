/*
 * Lays out plain text by hand into positioned Segment runs and draws them with one shared Paint,
 * without the platform text layout classes. The constructor reads styled attributes, and setters
 * for text, typeface, size or block clear segments and mark the layout dirty. onMeasure goes
 * through measureContent to formatText, which normalizes the text into textChars, measures each
 * char into the static charWidths array, and breaks it into lines with hyphens, justification, an
 * ellipsis and an optional suffix. onDraw calls formatText again, which returns at once for an
 * unchanged size, and then draws each segment. Segments hold offsets into textChars, so they are
 * only valid for the textChars they were built from.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.flipping.FLViewIntf;
import flipboard.util.FlipboardUtil;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FLStaticTextView extends View implements FLTextIntf, FLViewIntf {
	/**
	 * Static, so all instances share one buffer; formatText fills it with the widths of the
	 * normalized chars and caps nchars at its length (8192), so chars past that are never laid
	 * out.
	 */
	private static final float[] charWidths = new float[8192];
	private static final Log textLog = Log.getLog("text");
	static final Log measureLog = Log.getLog("measure");
	private int textSize;
	private int textColor;
	/**
	 * A null value means the layout must be rebuilt; formatText skips work only when this is
	 * non-null and the size matches.
	 */
	private List<Segment> segments;
	private CharSequence text;
	private int maxLines;
	private int minLines;
	private int exactLines;
	/**
	 * Outer size, padding included, that was last passed to formatText; it serves as the cache key
	 * for the layout.
	 */
	private int measuredWidth;
	private int measuredHeight;
	private int lineCount;
	/**
	 * Widest laid-out line in pixels, excluding padding; it is reset by each formatText run.
	 */
	private float contentWidth;
	private float fontHeight;
	private float leading;
	private boolean justified;
	/**
	 * The block is a corner rectangle; lines next to it are limited to blockWidth minus the left
	 * padding.
	 */
	private BlockType blockType;
	private int blockWidth;
	private int blockHeight;
	/**
	 * These three widths are measured lazily; a spaceWidth of 0 makes formatText measure them
	 * again.
	 */
	private float ellipsisWidth;
	private float hyphenWidth;
	private float spaceWidth;
	/**
	 * Normalized text that the Segment offsets index into; it is reused while it is long enough.
	 */
	char[] textChars;
	public Typeface suffixTypeface;
	public Integer suffixColor;
	/**
	 * Forces measureContent to call formatText even when the spec size has not changed.
	 */
	private boolean layoutDirty;
	final Paint paint;
	/**
	 * fontHeight times lineSpacingMultiplier; one line step is this plus leading.
	 */
	private float scaledFontHeight;
	private float lineSpacingMultiplier = 1;
	/**
	 * Updated only while measureLog is enabled.
	 */
	private int measureCount;
	private long measureTimeNanos;
	public String suffix;
	/**
	 * In RTL mode segments are drawn mirrored from the right edge, and their widths are measured
	 * with the paint.
	 */
	boolean rtl;

	/**
	 * TOP_RIGHT narrows lines whose top is above blockHeight; BOTTOM_RIGHT narrows lines for which
	 * y minus fontMetrics.top exceeds the padded height minus blockHeight.
	 */
	public static enum BlockType {
		TOP_RIGHT,
		BOTTOM_RIGHT,
	}

	public FLStaticTextView(Context context) {
		this(context, null);
	}

	public FLStaticTextView(Context context, AttributeSet attrs) {
		this(context, attrs, flipboard.app.R.style.FLStaticTextView);
	}

	public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Resources.Theme theme = context.getTheme();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		text = "";
		AndroidUtil.configurePaint(paint);

		// A nonzero defStyle gives the FLStaticTextView style as defStyleAttr and defStyle as
		// defStyleRes; a defStyle of 0 gives 0 and the FLStaticTextView style.
		int defStyleAttr = defStyle != 0 ? flipboard.app.R.style.FLStaticTextView : defStyle;
		int defStyleRes = defStyle == 0 ? flipboard.app.R.style.FLStaticTextView : defStyle;
		TypedArray a = theme.obtainStyledAttributes(attrs, flipboard.app.R.styleable.FLStaticTextView, defStyleAttr, defStyleRes);

		float shadowDx = 0;
		float shadowDy = 0;
		// The radius default of 2 is used only when a shadow colour is also set, because the
		// shadow is applied only for a nonzero colour.
		float shadowRadius = 2;
		int shadowColor = 0;
		int indexCount = a.getIndexCount();
		String style = null;
		int minLines = 0;
		int maxLines = 0;
		int exactLines = 0;
		int textColor = 0xff000000;
		int textSize = 14;
		// Only the attributes that are actually present are visited, so the defaults above stay in
		// place for the rest.
		for (int i = 0; i < indexCount; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case flipboard.app.R.styleable.FLStaticTextView_android_textSize: // text size
				textSize = a.getDimensionPixelSize(attr, textSize);
				break;

			case flipboard.app.R.styleable.FLStaticTextView_android_textColor: // text color
				textColor = a.getInt(attr, 0);
				break;

			case flipboard.app.R.styleable.FLStaticTextView_android_text: // text
				text = a.getText(attr);
				setContentDescription(text);
				break;
			case flipboard.app.R.styleable.FLStaticTextView_android_maxLines: // max lines
				maxLines = a.getInt(attr, 0);
				break;
			case flipboard.app.R.styleable.FLStaticTextView_android_lines: // exact lines
				exactLines = a.getInt(attr, 0);
				break;
			case flipboard.app.R.styleable.FLStaticTextView_android_minLines: // min lines
				minLines = a.getInt(attr, 0);
				break;

			case flipboard.app.R.styleable.FLStaticTextView_android_shadowColor: // shadow color
				shadowColor = a.getInt(attr, 0);
				break;

			case flipboard.app.R.styleable.FLStaticTextView_android_shadowDx: // shadow dx
				shadowDx = a.getFloat(attr, 0);
				break;

			case flipboard.app.R.styleable.FLStaticTextView_android_shadowDy: // shadow dy
				shadowDy = a.getFloat(attr, 0);
				break;

			case flipboard.app.R.styleable.FLStaticTextView_android_shadowRadius: // shadow radius
				shadowRadius = a.getFloat(attr, 0);
				break;
			case flipboard.app.R.styleable.FLStaticTextView_android_lineSpacingMultiplier: // line spacing multiplier
				lineSpacingMultiplier = a.getFloat(attr, 1);
				break;
			case flipboard.app.R.styleable.FLStaticTextView_direction: { // text direction
				// Value 0 means left to right, 1 means right to left, and 2 follows
				// FlipboardUtil.isRtl(); turning RTL on also clears justified.
				switch (a.getInt(flipboard.app.R.styleable.FLStaticTextView_direction, 0)) {
				case 0:
					setRtlAlignment(false);
					break;
				case 1:
					setRtlAlignment(true);
					break;
				case 2:
					setRtlAlignment(FlipboardUtil.isRtl());
					break;
				}
			}
				break;

			case flipboard.app.R.styleable.FLStaticTextView_justification: { // justification
				String s = a.getString(flipboard.app.R.styleable.FLStaticTextView_justification);
				// Only the value "full" enables justification; any other value leaves it off.
				if ("full".equals(s)) {
					justified = true;
				}
			}
				break;

			case flipboard.app.R.styleable.FLStaticTextView_typeface: { // font name
				style = a.getString(flipboard.app.R.styleable.FLStaticTextView_typeface);
			}
				break;
			}
		}
		a.recycle();

		// When the typeface attribute is missing, the raw android:textStyle string is checked, and
		// 0x1 (bold) or 0x3 (bold plus italic) selects "bold".
		if (style == null) {
			style = "normal";
			if (attrs != null) {
				String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
				if (s != null && (s.equals("0x1") || s.equals("0x3"))) {
					style = "bold";
				}
			}
		}

		this.exactLines = exactLines;
		this.maxLines = maxLines;
		this.minLines = minLines;
		this.textSize = textSize;
		// The typeface lookup is skipped in the layout editor preview, which leaves the paint's
		// default typeface.
		if (!isInEditMode()) {
			paint.setTypeface(FlipboardManager.getTypefaceByName(style));
		}
		paint.setTextSize(textSize);
		setTextColor(textColor);
		// A colour of 0 means no shadow, so a shadow colour of fully transparent black cannot be
		// set from XML.
		if (shadowColor != 0) {
			paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		}
	}

	public void setText(int resid) {
		setText(getContext().getString(resid));
	}

	@Override
	public void setText(CharSequence text) {
		setTextWithLanguage(text, null);
	}

	/**
	 * Null becomes "", and text equal to the current text changes nothing. A language starting
	 * with "ar" forces RTL and turns justification off, while other languages leave both as they
	 * were.
	 */
	public final void setTextWithLanguage(CharSequence text, String language) {
		if (text == null) {
			text = "";
		}
		if (!text.equals(this.text)) {
			this.setContentDescription(text);
			this.text = text;
			this.segments = null;
			layoutDirty = true;
			invalidate();
			requestLayout();
			if (language != null && language.startsWith("ar")) {
				justified = false;
				rtl = true;
			}

		}
	}

	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		// Clearing spaceWidth makes formatText measure the space, hyphen and ellipsis widths again
		// with the new typeface; clearing segments makes it lay the text out again.
		spaceWidth = 0;
		segments = null;
		layoutDirty = true;
		invalidate();
		requestLayout();
	}

	@Override
	public final void setTextSelectable(boolean selectable) {
	}

	@Override
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public void setTextColorResource(int color) {
		setTextColor(ContextCompat.getColor(getContext(), color));
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		// Sets only the paint, with no invalidate, so the change shows on the next redraw.
		paint.setShadowLayer(radius, dx, dy, color);
	}

	@Override
	public CharSequence getText() {
		return text;
	}

	@Override
	public final void applyTextSize(int unit, int size) {
		// The paint gets the size converted to pixels, but textSize keeps the raw value, so
		// getTextSize returns units and not pixels: size 14 in SP at a scale of 2 gives a paint
		// size of 28 and getTextSize 14.
		paint.setTextSize(TypedValue.applyDimension(unit, size, getContext().getResources().getDisplayMetrics()));
		spaceWidth = 0;
		textSize = size;
		segments = null;
		layoutDirty = true;
		invalidate();
		requestLayout();
	}

	@Override
	public float getTextSize() {
		return textSize;
	}

	public void setMaxLines(int maxLines) {
		// Zeroing the cached sizes makes the next measure see a changed size, and the null
		// segments make formatText rebuild even when it is reached from onDraw.
		measuredHeight = 0;
		measuredWidth = 0;
		segments = null;
		this.maxLines = maxLines;
	}

	public void setMinLines(int minLines) {
		// Does not clear segments, so it takes effect only when the layout is next rebuilt for
		// some other reason.
		this.minLines = minLines;
	}

	public int getMaxLines() {
		return maxLines;
	}

	public int getMinLines() {
		return minLines;
	}

	public float getLineHeight() {
		return scaledFontHeight + leading;
	}

	/**
	 * Count from the last formatText; it stays 0 when the text fails the early checks there.
	 */
	public int getLineCount() {
		return lineCount;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * Identical values keep the existing layout; a change marks this view for a new measure
	 * through forceLayout.
	 */
	public final void setBlock(BlockType type, int width, int height) {
		if (width != blockWidth || height != blockHeight || type != blockType) {
			blockWidth = width;
			blockHeight = height;
			blockType = type;
			segments = null;
			layoutDirty = true;
			forceLayout();
		}
	}

	/**
	 * Normalize the given text into chars, collapsing spaces and line breaks.
	 * Returns the number of chars written.
	 */
	private static int normalizeText(CharSequence text, int textLength, char[] chars, int maxLines, boolean allowSoftHyphen) {
		// The text is copied first and then compacted in place; this works because the write index
		// i never passes the read index s.
		TextUtils.getChars(text, 0, textLength, chars, 0);

		int s = 0;
		int i = 0;
		int lineCount = 0;
		while (s < textLength) {
			// Reading by code point keeps surrogate pairs together, so a supplementary char is
			// written back as two chars.
			int ch = Character.codePointAt(chars, s, textLength);
			s += Character.charCount(ch);
			// CR LF becomes a single LF because the CR is skipped when an LF follows; a lone CR
			// becomes an LF.
			if (ch == '\r') {
				if (s >= textLength || chars[s] != '\n') {
					ch = '\n';
				}
				else {
					continue;
				}
			}
			else if (ch == '\n' || (ch > 32 && ch < 127)) {
				// normal, just show the character
			}
			else if (ch == '\u00ad') {
				// hide soft hyphens unless allowed
				if (!allowSoftHyphen) {
					continue;
				}
			}
			else if (ch == '\u200b' || ch == '\u00a0') {
				// show zero-width space and non-breaking spaces
			}
			else if (Character.isSpaceChar(ch)) {
				// Tabs are not space chars for Character.isSpaceChar, so they reach the
				// ISO-control branch below and are stripped rather than turned into spaces.
				if (i == 0) {
					continue; // no space at start of text
				}
				// A space after any written space char, a kept non-breaking space included, is
				// dropped, so a run of spaces becomes a single ' '.
				if (!Character.isSpaceChar(chars[i - 1])) {
					ch = ' ';
				}
				else {
					continue; // collapse space after space
				}
			}
			else if (Character.isISOControl(ch)) {
				continue; // strip ISO control characters
			}
			else if (Character.getType(ch) == Character.PRIVATE_USE) {
				continue; // strip private use characters
			}

			// The newline that would start line maxLines stops the copy: with maxLines 2,
			// "a\nb\nc" becomes "a\nb".
			if (ch == '\n') {
				lineCount++;
				if (maxLines > 0 && lineCount >= maxLines) {
					break;
				}
				if (i > 0 && chars[i - 1] == ' ') {
					i--; // remove space before newline
				}
			}
			for (char c : Character.toChars(ch)) {
				chars[i++] = c;
			}
		}
		// Trailing space chars are trimmed, so the layout never ends on a space.
		while (i > 0 && Character.isSpaceChar(chars[i - 1])) {
			i--; // remove space at end of string
		}
		return i;
	}

	private void formatText(int measuredWidth, int measuredHeight) {
		// Same outer size and an existing layout means nothing changed, because the setters that
		// matter clear segments.
		if (segments != null && this.measuredWidth == measuredWidth && this.measuredHeight == measuredHeight) {
			return;
		}

		textLog.debug("formatText mw=%d/%d, mh=%d/%d", measuredWidth, this.measuredWidth, measuredHeight, this.measuredHeight);

		// measure font
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// top is negative, so bottom minus top is the full glyph height.
		fontHeight = fontMetrics.bottom - fontMetrics.top;
		scaledFontHeight = fontHeight * lineSpacingMultiplier;
		leading = fontMetrics.leading;

		// create segments
		this.measuredWidth = measuredWidth;
		this.measuredHeight = measuredHeight;
		segments = new ArrayList<Segment>(10);
		lineCount = 0;
		contentWidth = 0;

		// fail fast
		measuredWidth -= getPaddingLeft() + getPaddingRight();
		measuredHeight -= getPaddingTop() + getPaddingBottom();
		int textLength = text.length();
		// Fails fast when there is no width, when not even one scaled line fits, or when minLines
		// lines do not fit; for example minLines 3 with room for only 2 gives an empty layout.
		if (measuredWidth <= 0 || measuredHeight < scaledFontHeight || maxLines < 0 || textLength == 0 || (minLines > 0 && measuredHeight < scaledFontHeight * minLines)) {
			return;
		}
		// The buffer only grows, so it keeps the size of the longest text seen.
		if (textChars == null || textChars.length < textLength) {
			textChars = new char[textLength];
		}

		// normalize text
		int nchars = normalizeText(text, textLength, textChars, maxLines, maxLines != 1);
		if (nchars == 0) {
			// don't bother measuring empty text
			return;
		}
		nchars = Math.min(nchars, charWidths.length);

		// measure text
		paint.getTextWidths(textChars, 0, nchars, charWidths);
		// Measured once per typeface and size, because setTypeface and applyTextSize reset
		// spaceWidth to 0.
		if (spaceWidth == 0) {
			float[] widths = new float[3];
			paint.getTextWidths(" -" + ELLIPSIS, 0, 3, widths);
			spaceWidth = widths[0];
			hyphenWidth = widths[1];
			ellipsisWidth = widths[2];
		}
		char[] chars = textChars;

		// format text

		float y = -fontMetrics.top; // baseline of the current line
		lineCount = 1;
		Segment lastseg = null;
		// One line plus as many further steps as fit, capped by maxLines when it is set: a height
		// of 100, scaled height 20 and leading 5 give (100-20)/25 = 3, plus 1, so 4 lines.
		int linesThatFit = Math.min(maxLines == 0 ? Integer.MAX_VALUE : maxLines, (int)((measuredHeight - scaledFontHeight) / (scaledFontHeight + leading)) + 1);
		boolean last = lineCount >= linesThatFit; // is true if no more lines will fit after this one
		int i = 0; // index of first character of segment
		// nchars is above 0 here, so chars[0] exists.
		char ch = chars[0];
		float suffixWidth = 0;
		float suffixMargin = getResources().getDimensionPixelSize(flipboard.app.R.dimen.text_suffix_margin);
		if (suffix != null) {
			// The suffix width includes its margin, so truncation on the last line leaves room for
			// both.
			suffixWidth = paint.measureText(suffix) + suffixMargin;
		}
		float x = 0; // left x
		boolean firstWord = true; // is first word, x is 0
		int justlastseg = 0; // index of first segment of the current line
		int numspaces = 0; // number of justifiable spaces on the current line
		// Each pass lays out one word, or what is left of a word after a wrap; the inner loop adds
		// chars until a break opportunity, a space, a newline or the end.
		lines: while (true) {
			// lines next to the block use the narrower block width
			boolean inBlock = blockType == BlockType.TOP_RIGHT ? (fontMetrics.top + y < blockHeight) : blockType == BlockType.BOTTOM_RIGHT ? (y - fontMetrics.top > measuredHeight
			    - blockHeight) : false;
			contentWidth = Math.min(contentWidth, measuredWidth);
			int mw = inBlock ? blockWidth - getPaddingLeft() : measuredWidth; // max line width

			// NUL can only mean the end, because normalizeText strips ISO control chars.
			if (ch == 0) {
				// end of text, add suffix
				contentWidth = Math.max(contentWidth, x);
				if (suffix != null) {
					segments.add(new FixedSegment(suffix, x + suffixMargin, y, suffixWidth, suffixTypeface, suffixColor));
				}
				break;
			}

			// skip space before the word
			if (ch == ' ' || ch == '\u200b') {
				i++;
				ch = i == nchars ? '\0' : chars[i];
			}

			int segStart = segments.size(); // segment count at start of word
			float hyphenX = 0; // word width before the last hyphenation point
			float cw = 0; // summed char widths of the current word part
			int bss = segStart; // segment count at the last hyphenation point
			float ww = 0; // width of the word parts before the current one
			int end = i; // end of the current word
			int partStart = i; // start of the current word part
			int breakIndex = i; // index to continue at when the word wraps
			boolean hyphenAtEnd = false;
			while (true) {
				boolean needsSpace;
				float nextHyphenX;
				int wordStart;
				char next;
				if (ch != 0 && ch != '\n' && ch != ' ' && ch != '\u200b') {
					// When the word part plus a hyphen still fits, the part becomes its own
					// segment, the soft hyphen is dropped, and bss, breakIndex and hyphenAtEnd
					// record where a wrap may cut.
					if (ch == '\u00ad') {
						// split the word at the soft hyphen if a hyphen still fits
						if (x + ww + cw + hyphenWidth <= mw) {
							segments.add(new Segment(i, end, x + ww, y, cw));
							i = end + 1; // remove soft hyphen
							nextHyphenX = ww + cw;
							cw = 0;
							if (x + nextHyphenX + hyphenWidth <= mw) {
								bss = segments.size();
								partStart = i;
								ww = nextHyphenX;
								firstWord = false;
								lastseg = null;
								breakIndex = i;
								hyphenAtEnd = true;
							}
							else {
								lastseg = null;
								ww = nextHyphenX;
								nextHyphenX = hyphenX;
								firstWord = false;
							}
						}
						else {
							nextHyphenX = hyphenX;
						}
					}
					else {
						cw += charWidths[end];
						nextHyphenX = hyphenX;
					}
					end++;
					next = end == nchars ? '\0' : chars[end];
					// At the end of the text the loop runs again so that the else branch closes
					// the word with next set to NUL.
					if (next == 0) {
						ch = next;
						hyphenX = nextHyphenX;
						continue;
					}

					// check whether a line may break between ch and next
					boolean canBreak;
					// A break is refused before closing punctuation and after opening marks, and
					// allowed after '-' and some CJK punctuation. Otherwise it is allowed around
					// CJK ideographs and where the text moves into or out of Hiragana or the
					// Katakana Phonetic Extensions. A space as next also refuses the break, so the
					// loop moves onto the space and the else branch ends the word.
					switch (next) {
					case ' ':
					case '!':
					case '%':
					case ')':
					case ',':
					case '.':
					case ':':
					case ';':
					case '>':
					case '?':
					case ']':
					case '}':
					case '\u00a2':
					case '\u00a8':
					case '\u00b0':
					case '\u00b7':
					case '\u00bb':
					case '\u02c7':
					case '\u02c9':
					case '\u2015':
					case '\u2016':
					case '\u2019':
					case '\u201d':
					case '\u201e':
					case '\u201f':
					case '\u2020':
					case '\u2021':
					case '\u203a':
					case '\u2103':
					case '\u2236':
					case '\u3001':
					case '\u3002':
					case '\u3003':
					case '\u3006':
					case '\u3009':
					case '\u300b':
					case '\u300c':
					case '\u300d':
					case '\u300e':
					case '\u300f':
					case '\u3011':
					case '\u3015':
					case '\u3017':
					case '\u3019':
					case '\u301e':
					case '\u301f':
					case '\ufe35':
					case '\ufe39':
					case '\ufe3d':
					case '\ufe3f':
					case '\ufe43':
					case '\ufe58':
					case '\ufe5a':
					case '\ufe5c':
					case '\uff01':
					case '\uff02':
					case '\uff05':
					case '\uff07':
					case '\uff09':
					case '\uff0c':
					case '\uff0e':
					case '\uff1a':
					case '\uff1b':
					case '\uff1f':
					case '\uff3d':
					case '\uff40':
					case '\uff5c':
					case '\uff5d':
					case '\uff5e':
					case '\uff60':
						// no break before these characters
						canBreak = false;
						break;
					default:
						switch (ch) {
						case '$':
						case '(':
						case '*':
						case ',':
						case '[':
						case '\u00a3':
						case '\u00a5':
						case '\u00ab':
						case '\u00b7':
						case '\u2018':
						case '\u201c':
						case '\u3008':
						case '\u300a':
						case '\u300c':
						case '\u300e':
						case '\u3010':
						case '\u3014':
						case '\u3016':
						case '\u3018':
						case '\u301d':
						case '\ufe57':
						case '\ufe59':
						case '\ufe5b':
						case '\uff04':
						case '\uff08':
						case '\uff0e':
						case '\uff3b':
						case '\uff5b':
						case '\uff5f':
						case '\uffe1':
						case '\uffe5':
							// no break after these characters
							canBreak = false;
							break;
						default:
							switch (ch) {
							case '-':
							case '\u00b7':
							case '\u3001':
							case '\u3002':
							case '\u3009':
							case '\u300b':
							case '\u3011':
							case '\uff02':
							case '\uff07':
							case '\uff09':
							case '\uff0c':
							case '\uff0e':
							case '\uff1f':
							case '\uff5d':
								canBreak = true;
								break;
							default:
								// break around ideographs and between different kana scripts
								canBreak = ch >= '\u4e00' && ch <= '\u9faf' ? true
								    : next >= '\u4e00' && next <= '\u9faf' ? true
								    : ch >= '\u3040' && ch <= '\u309f' ? !(next >= '\u3040' && next <= '\u309f')
								    : next >= '\u3040' && next <= '\u309f' ? !(ch >= '\u3040' && ch <= '\u309f')
								    : ch >= '\u31f0' && ch <= '\u31ff' ? !(next >= '\u31f0' && next <= '\u31ff')
								    : next >= '\u31f0' && next <= '\u31ff' ? !(ch >= '\u31f0' && ch <= '\u31ff')
								    : false;
								break;
							}
							break;
						}
						break;
					}
					if (!canBreak) {
						ch = next;
						hyphenX = nextHyphenX;
						continue;
					}
					textLog.debug("needsspace=false, ch='%c', ch=0x%x", next, (int)next);
					// A break between two non-space chars starts the next word at once, with no
					// space width added.
					needsSpace = false;
					wordStart = i;
				}
				else {
					// A space, newline, zero-width space or the end closes the word, and a space
					// width is added before the next word.
					nextHyphenX = hyphenX;
					next = ch;
					wordStart = i;
					needsSpace = true;
				}

				// the first word of the line doesn't fit, break it between characters
				if (firstWord && x + ww + measureChars(chars, partStart, end - partStart, cw) > mw) {
					i = end;
					for (; i > wordStart && x + ww + measureChars(chars, partStart, i - partStart, cw) > mw; cw -= charWidths[i]) {
						i--;
						next = chars[i];
					}
					// On the last line the cut word gets an ellipsis instead of wrapping; more
					// chars are dropped until it fits, and layout ends.
					if (last) {
						// remove characters until the ellipsis fits
						float truncatedWidth;
						for (truncatedWidth = measureChars(chars, partStart, i - partStart, cw); i > wordStart && x + ww + truncatedWidth + ellipsisWidth > mw; truncatedWidth = measureChars(chars,
						    partStart, i - partStart, cw)) {
							i--;
							cw -= charWidths[i];
						}
						if (wordStart < i) {
							segments.add(new Segment(wordStart, i, x + ww, y, truncatedWidth));
						}
						textLog.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s", firstWord, wordStart, i, nchars, textLength, text);
						segments.add(new FixedSegment(ELLIPSIS, x + ww + truncatedWidth, y, ellipsisWidth, null, null));
						contentWidth = Math.max(contentWidth, x + ww + truncatedWidth + ellipsisWidth);
						break lines;
					}
					// The part that fits stays on this line, and the next line starts at index i
					// with the rest of the word.
					segments.add(new Segment(wordStart, i, x + ww, y, cw));
					contentWidth = Math.max(contentWidth, x + ww + cw);

					// advance to next line
					y += leading + scaledFontHeight;
					justlastseg = segments.size();
					lastseg = null;
					last = ++lineCount >= linesThatFit;
					x = 0;
					ch = next;
					numspaces = 0;
					firstWord = true;
					continue lines;
				}

				float w = measureChars(chars, partStart, end - partStart, cw);

				// truncate the last line with an ellipsis if the rest of the text doesn't fit
				if (last && (next == 0 ? 0 : ellipsisWidth) + (x + ww + w) + suffixWidth > mw) {
					textLog.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s", x, ww, w, (int)next, mw, x + ww + w, end, nchars, textLength,
					    text);
					float remainder = next == 0 ? -1 : mw - (x + ww + w + suffixWidth);
					for (int j = end; j < nchars && remainder >= 0; remainder -= charWidths[j], j++) {
						// measure remaining part
					}
					textLog.debug("remainder=%f", remainder);
					if (remainder < 0) {
						// truncate segments
						textLog.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f", y, scaledFontHeight, measuredHeight, lineCount, maxLines, x + ww + w, mw,
						    ellipsisWidth);
						// Only the current word's segments are replaced; earlier words on the line
						// stay, and the ellipsis goes where the word began.
						segments.subList(segStart, segments.size()).clear();
						segments.add(new FixedSegment(ELLIPSIS, x, y, ellipsisWidth, null, null));
						if (suffix != null) {
							segments.add(new FixedSegment(suffix, ellipsisWidth + x + suffixMargin, y, suffixWidth, suffixTypeface, suffixColor));
						}
						contentWidth = Math.max(contentWidth, ellipsisWidth + x);
						if (textLog.enabled) {
							validateSegments(mw);
						}
						break lines;
					}
				}

				// The word overflows. With a recorded hyphen point, the parts before it stay and
				// the next line resumes at breakIndex; otherwise bss equals segStart and the whole
				// word moves down.
				if (x + ww + w > mw) {
					// word doesn't fit, wrap at the last hyphenation point
					if (segStart < bss) {
						ww = nextHyphenX;
					}
					ch = breakIndex == nchars ? '\0' : chars[breakIndex];

					// remove overlapping segments
					segments.subList(bss, segments.size()).clear();

					if (hyphenAtEnd) {
						// append hyphen before we justify
						segments.add(new FixedSegment("-", nextHyphenX + x, y, hyphenWidth, null, null));
						ww += hyphenWidth;
					}

					// check if we should justify line
					if (justified && !last && mw > spaceWidth * 50) {
						if (justified && lastseg != null && lastseg.justifiable) {
							numspaces--;
						}
						if (numspaces > 0) {
							float nn = (mw - (x + ww)) / numspaces;
							float nnn = 0;
							if (nn < spaceWidth * 3) {
								for (; justlastseg < segments.size(); justlastseg++) {
									Segment seg = segments.get(justlastseg);
									seg.x += nnn;
									nnn = seg.justifiable ? nnn + nn : nnn; // add justification space
								}
								contentWidth = mw;
							}
						}
					}

					contentWidth = Math.max(contentWidth, x + ww);
					// On the last line the suffix is placed here and layout stops instead of
					// wrapping.
					if (last) {
						if (suffix != null) {
							segments.add(new FixedSegment(suffix, x + suffixMargin, y, suffixWidth, suffixTypeface, suffixColor));
						}
						break lines; // return and don't wrap to next line
					}

					// advance to next line
					y += leading + scaledFontHeight;
					numspaces = 0;
					justlastseg = segments.size();
					lastseg = null;
					last = ++lineCount >= linesThatFit;
					x = 0;
					i = breakIndex; // wrap overlapping word to next line
					firstWord = true;
					continue lines;
				}

				if (wordStart < end) {
					// append segment
					if (lastseg != null && !justified) {
						lastseg.end = end;
						lastseg.width = x + ww + w - lastseg.x; // extend segment with word
					}
					else {
						// start a new segment when justifying so that spaces can be widened
						lastseg = new Segment(wordStart, end, x + ww, y, w);
						segments.add(lastseg);
						// A segment followed by a space is a gap that justification may widen.
						if (next == ' ') {
							lastseg.justifiable = true;
							numspaces++;
						}
					}
				}
				x += ww + w;

				// A hard newline ends the line unjustified.
				if (next == '\n') {
					contentWidth = Math.max(contentWidth, x + ww);
					if (last) {
						// we don't justify last line, just add suffix
						if (suffix != null) {
							segments.add(new FixedSegment(suffix, x + suffixMargin, y, suffixWidth, suffixTypeface, suffixColor));
						}
						break lines;
					}

					// advance to next line
					y += leading + scaledFontHeight;
					numspaces = 0;
					justlastseg = segments.size();
					lastseg = null;
					last = ++lineCount >= linesThatFit;
					i = end + 1; // skip newline
					ch = i == nchars ? '\0' : chars[i];
					firstWord = true;
					x = 0;
					continue lines;
				}

				// advance to start of next word
				if (next != 0) {
					firstWord = false;
					if (next != '\u200b' && needsSpace) {
						x = spaceWidth + x;
					}
				}
				ch = next;
				i = end;
				continue lines;
			}
		}

		if (textLog.enabled) {
			textLog.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"", measuredWidth, measuredHeight, maxLines, lineCount, contentWidth, segments.size(),
			    JavaUtil.truncate(getText().toString(), 65));
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The timing totals are gathered only while measure logging is on.
		if (measureLog.enabled) {
			measureCount++;
			long n = System.nanoTime();
			measureContent(widthSpec, heightSpec);
			measureTimeNanos += System.nanoTime() - n;
		}
		else {
			measureContent(widthSpec, heightSpec);
		}
	}

	private void measureContent(int widthSpec, int heightSpec) {
		int specWidth = View.MeasureSpec.getSize(widthSpec);
		int specHeight = View.MeasureSpec.getSize(heightSpec);
		int specWidthMode = View.MeasureSpec.getMode(widthSpec);
		int specHeightMode = View.MeasureSpec.getMode(heightSpec);

		// With exactLines, AT_MOST shrinks the line count to what fits and UNSPECIFIED uses all of
		// them; both become EXACTLY. With a scaled height of 20 and leading 5, 3 lines give 70,
		// and an AT_MOST of 60 gives 2 lines and 45. These fields stay 0 until formatText has run
		// once.
		if (exactLines > 0) {
			switch (specHeightMode) {
			case MeasureSpec.AT_MOST: {
				int lc = Math.min(exactLines, (int)((specHeight - scaledFontHeight) / (scaledFontHeight + leading)) + 1);
				specHeight = (int)Math.ceil(scaledFontHeight + (lc - 1) * (scaledFontHeight + leading)) + getPaddingTop() + getPaddingBottom();
				specHeightMode = MeasureSpec.EXACTLY;
				break;
			}
			case MeasureSpec.UNSPECIFIED:
				specHeight = (int)Math.ceil(scaledFontHeight + (exactLines - 1) * (scaledFontHeight + leading)) + getPaddingTop() + getPaddingBottom();
				specHeightMode = MeasureSpec.EXACTLY;
				break;
			}
		}

		// When both sizes are exact, no layout happens during measure; onDraw formats at the final
		// size.
		if (specWidthMode == MeasureSpec.EXACTLY && specHeightMode == MeasureSpec.EXACTLY) {
			setMeasuredDimension(specWidth, specHeight);
		}
		else {
			// Unconstrained axes are laid out as if the space were unlimited.
			if (specWidthMode == MeasureSpec.UNSPECIFIED) {
				specWidth = Integer.MAX_VALUE;
			}
			if (specHeightMode == MeasureSpec.UNSPECIFIED) {
				specHeight = Integer.MAX_VALUE;
			}
			// && binds before ||. A width change reformats only when the new width differs from
			// the width this view reported from its content, so being measured again at that width
			// keeps the layout.
			if (specHeight != measuredHeight || specWidth != measuredWidth && specWidth != (int)Math.ceil(contentWidth) + getPaddingLeft() + getPaddingRight() || layoutDirty) {
				formatText(specWidth, specHeight);
				layoutDirty = false;
			}
			int w;
			if (specWidthMode == MeasureSpec.EXACTLY) {
				w = specWidth;
			}
			else {
				w = (int)Math.ceil(contentWidth) + getPaddingLeft() + getPaddingRight();
			}
			int h;
			if (specHeightMode == MeasureSpec.EXACTLY) {
				h = specHeight;
			}
			else {
				// The height comes from the line count; a count of 0 gives scaledFontHeight minus
				// one step, which can be negative, and Math.max below clamps it to 0.
				h = (int)Math.ceil(scaledFontHeight + (lineCount - 1) * (scaledFontHeight + leading)) + getPaddingTop() + getPaddingBottom();
			}
			setMeasuredDimension(Math.max(0, w), Math.max(0, h));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Debug overlays for the view, the padded area and the block, drawn only when text logging
		// is on.
		if (textLog.enabled) {
			Paint fill = new Paint();
			fill.setColor(0x25e04020);
			canvas.drawRect(0, 0, getWidth(), getHeight(), fill);

			fill.setColor(0x25f05040);
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), fill);

			fill.setColor(0xff0000ff);
			canvas.drawLine(0, 0, getWidth(), getHeight(), fill);
			canvas.drawLine(0, getHeight(), getWidth(), 0, fill);

			if (blockWidth > 0 || blockHeight > 0) {
				fill.setColor(0xff8833ee);
				canvas.drawRect(blockWidth, 0, getWidth(), blockHeight, fill);
			}

		}
		// Cheap when measure has already formatted at this size.
		formatText(getWidth(), getHeight());
		// The base colour is set on every draw, because FixedSegment only restores the colour it
		// replaced.
		paint.setColor(textColor);

		if (rtl) {
			// Segments draw at getWidth() - width - x, so after this shift a segment at x 0 ends
			// at the inner edge of the right padding.
			canvas.translate(-getPaddingRight(), getPaddingTop());
		}
		else {
			canvas.translate(getPaddingLeft(), getPaddingTop());
		}
		if (lineSpacingMultiplier != 1) {
			// Centers the extra line spacing: a font height of 20 with multiplier 1.5 gives 30, so
			// the text shifts down by 5.
			canvas.translate(0, (scaledFontHeight - fontHeight) / 2);
		}
		for (Segment segment : segments) {
			segment.draw(canvas);
		}
	}

	// in RTL mode the chars are measured with the paint, otherwise the summed char widths are used
	private float measureChars(char[] chars, int i, int nchars, float cw) {
		// The int cast drops the fractional part of the RTL measurement.
		return rtl ? (int)paint.measureText(chars, i, nchars) : cw;
	}

	/**
	 * formatText measures this as the third char of " -" + ELLIPSIS.
	 */
	private static final String ELLIPSIS = "\u2026";
	/**
	 * Debug check that logs segments running past the width, segments with negative x, and stored
	 * widths that differ from a fresh paint measurement.
	 */
	private void validateSegments(int width) {
		if (segments != null) {
			for (Segment seg : segments) {
				if (seg.x + seg.width > width) {
					Log.mainLog.warn("invalid line width: %f > %f, %s", seg.x + seg.width, width, seg);
				}
				if (seg.x < 0) {
					Log.mainLog.warn("invalid x position: %s", seg);
				}
				if (seg.width != paint.measureText(seg.getText2())) {
					Log.mainLog.warn("invalid string width: %f != %f, %s", seg.width, paint.measureText(seg.getText2()), seg);
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Segment seg : segments) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(seg.toString());
			}
		}
	}

	/**
	 * Draws its own string instead of a textChars range, so start and end span only that string.
	 * It is used for the ellipsis, the hyphen and the suffix.
	 */
	class FixedSegment extends Segment {
		final String text;
		Typeface typeface;
		Integer color;

		FixedSegment(String text, float x, float y, float width, Typeface typeface, Integer color) {
			super(0, text.length(), x, y, width);
			this.text = text;
			this.typeface = typeface;
			this.color = color;
		}

		@Override
		final void draw(Canvas canvas) {
			// The typeface and colour are swapped on the shared paint only for this draw and
			// restored afterwards, so later segments keep the base style.
			Typeface oldTypeface = paint.getTypeface();
			boolean typePushed = typeface != null;
			if (typePushed) {
				paint.setTypeface(typeface);
			}
			Integer oldColor = paint.getColor();
			boolean colorPushed = color != null;
			if (colorPushed) {
				paint.setColor(color);
			}
			canvas.drawText(text, x, y, paint);
			if (typePushed) {
				paint.setTypeface(oldTypeface);
			}
			if (colorPushed) {
				paint.setColor(oldColor);
			}
		}

		@Override
		final String getText2() {
			return text;
		}

		@Override
		public String toString() {
			return Format.format("%f,%f,%s", x, y, text);
		}
	}

	/**
	 * A run of textChars from start to end, drawn with its baseline at y and its left edge at x.
	 */
	class Segment {
		int start; // start char offset (inclusive)
		int end; // end char offset (exclusive)
		boolean justifiable; // true if the segment ends with a justifiable space
		float x; // x position left
		float y; // y position
		float width; // display width

		Segment(int start, int end, float x, float y, float width) {
			this.start = start;
			this.end = end;
			this.x = x;
			this.y = y;
			this.width = width;
		}

		void draw(Canvas canvas) {
			// FlipboardManager.drawTextAsString picks the String overload of drawText instead of
			// the char-array one.
			if (FlipboardManager.drawTextAsString) {
				if (rtl) {
					// In RTL the width is measured again on every draw and the run is mirrored:
					// getWidth 300, width 40 and x 10 draw at 250.
					width = paint.measureText(new String(textChars, start, end - start));
					canvas.drawText(new String(textChars, start, end - start), getWidth() - width - x, y, paint);
				}
				else {
					canvas.drawText(new String(textChars, start, end - start), x, y, paint);
				}
			}
			else {
				if (rtl) {
					width = paint.measureText(new String(textChars, start, end - start));
					canvas.drawText(textChars, start, end - start, getWidth() - width - x, y, paint);
				}
				else {
					canvas.drawText(textChars, start, end - start, x, y, paint);
				}
			}
		}

		String getText2() {
			// Used by toString and validateSegments to show and measure the run's chars.
			return new String(textChars, start, end - start);
		}

		@Override
		public String toString() {
			return Format.format("%d-%d,%f,%f,%f,%s%s", start, end, x, y, width, justifiable ? "#," : "", getText2());
		}
	}

	public void setRtlAlignment(boolean rtl) {
		// Turning RTL on clears justified; this neither clears segments nor requests a layout.
		this.rtl = rtl;
		if (this.rtl) {
			justified = false;
		}
	}

	public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
		// Takes effect only when formatText next rebuilds, because nothing is cleared or
		// invalidated here.
		this.lineSpacingMultiplier = lineSpacingMultiplier;
	}
}
