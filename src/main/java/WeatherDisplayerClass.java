/*
 * Shows the weather for one stored location at a time on a scrollable canvas: a header with the
 * city and its place in the list, four centred rows of current conditions from the first data
 * entry, one striped row per further entry, then the last update time. Key presses and sideways
 * swipes move between locations, wrapping at both ends. Vertical keys or drags change a pixel
 * scroll offset, which paint clamps again. An outside caller brackets a data refresh with
 * StartUpdate and EndUpdate, which show a badge and then reload the lists. Paint, the public
 * methods and most handlers lock on the canvas itself while they touch the shared fields.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WeatherDisplayerClass extends Canvas {

	/**
	 * When true, paint overlays an "Updating..." badge at the top right; set by the constructor,
	 * StartUpdate and EndUpdate.
	 */
	private boolean	updating;
	/**
	 * Header text built by loadForecasts, for example "[2/5] " followed by the city name.
	 */
	private String titleText;
	/**
	 * Each row height is a font height plus 2 pixels of padding. Paint recomputes them on every
	 * call, and forecastRowHeight may grow to fit icons, so the handlers' scroll limits use the
	 * values from the last paint.
	 */
	private int headerHeight;
	private int currentRowHeight;
	private int forecastRowHeight;
	private int updateDateRowHeight;
	/**
	 * Pixels the content is shifted up. 0 puts the header at the top, and the largest value is the
	 * content height minus the canvas height.
	 */
	private int scrollOffset;
	/**
	 * -1 means no press has been recorded; pointerReleased ignores a release unless a press was
	 * recorded.
	 */
	private int pressX = -1;
	private int pressY = -1;
	/**
	 * Last pointer position seen, so that pointerDragged scrolls by the distance moved since the
	 * previous event; -1 means there is no reference point yet.
	 */
	private int lastX = -1;
	private int lastY = -1;
	/**
	 * Size of forecasts. Element 0 holds the current conditions, so only forecastCount - 1
	 * forecast rows are drawn.
	 */
	private int forecastCount;
	/**
	 * Index into locations of the one on screen; it stays 0 when the list is empty.
	 */
	private int locationIndex;

	private Date updateDate;
	private Vector locations;
	private Vector forecasts;

	private Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font updatingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font forecastFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font updateDateFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Selects the location whose id matches firstLocationId, keeping the first one when none
	 * matches, then loads its data before any row heights are set.
	 */
	public WeatherDisplayerClass(String title, int firstLocationId, boolean updating) {

		this.setTitle(title);
		this.updating = updating;

		titleText = "";
		updateDate = null;
		locations = LocationStorageClass.GetListOfCopiesSortedByName();
		headerHeight = titleFont.getHeight() + 2;
		scrollOffset = 0;
		forecastCount = 0;
		locationIndex = 0;
		forecasts = null;

		for (int cont = 0; cont < locations.size(); cont++) {
			if (((LocationClass) locations.elementAt(cont)).GetId() == firstLocationId) {
				locationIndex = cont;
				break;
			}
		}

		this.loadForecasts();

		// Zero heights before the first paint make the scroll arithmetic in the handlers measure
		// only the header when there is nothing to show.
		if (forecastCount > 0) {
			currentRowHeight = currentFont.getHeight() + 2;
			forecastRowHeight = forecastFont.getHeight() + 2;
			updateDateRowHeight = updateDateFont.getHeight() + 2;
		}
		else {
			currentRowHeight = 0;
			forecastRowHeight = 0;
			updateDateRowHeight = 0;
		}

		return;
	}

	/**
	 * Moves forward one location, wrapping from the last to the first. With an empty list size - 1
	 * is -1, so the index stays 0. Callers must follow this with loadForecasts for the screen to
	 * change.
	 */
	private void nextLocation() {

		synchronized(this) {

			if (locationIndex < locations.size() - 1) {
				locationIndex++;
			}
			else {
				locationIndex = 0;
			}
		}

		return;
	}

	/**
	 * Moves back one location, wrapping from the first to the last. The size check keeps the index
	 * at 0 for an empty list instead of setting it to -1.
	 */
	private void previousLocation() {

		synchronized(this) {

			if (locationIndex > 0) {
				locationIndex--;
			}
			else if (locations.size() > 0) {
				locationIndex = locations.size() - 1;
			}
		}

		return;
	}

	/**
	 * Refreshes titleText, updateDate, forecasts and forecastCount from the storage classes for
	 * locationIndex, which must already be in range when the list is not empty. With no locations
	 * it sets a message title, the current time and an empty list, so forecastCount becomes 0 and
	 * paint takes its no-data branch.
	 */
	private void loadForecasts() {

		synchronized(this) {

			if (locations.size() > 0) {

				titleText = "[" + String.valueOf(locationIndex + 1) + "/" + String.valueOf(locations.size()) + "] " + ((LocationClass) locations.elementAt(locationIndex)).GetCity();
				updateDate = ((LocationClass) locations.elementAt(locationIndex)).GetUpdateDate();
				forecasts = WeatherDataStorageClass.GetListOfCopiesForLocationIdSortedById(((LocationClass) locations.elementAt(locationIndex)).GetId());
				forecastCount = forecasts.size();
			}
			else {
				titleText = "No locations defined";
				updateDate = new Date();
				forecasts = new Vector();
				forecastCount = forecasts.size();
			}
		}

		return;
	}

	/**
	 * Clamps a rectangle to the canvas and then replaces the clip with it, so callers save and
	 * restore the previous clip around each use. Example: x = -5, w = 20 gives clipX 0 and width
	 * 15. A rectangle starting past the right edge gets width 0. On a 240-pixel canvas, x = 200
	 * with w = 60 is trimmed to width 40.
	 */
	private void setClipRect(Graphics g, int x, int y, int w, int h) {

		int clipX;
		int clipY;
		int clipW;
		int clipH;

		if (x < 0) {
			clipX = 0;
			clipW = w + x;
		}
		else {
			if (x > this.getWidth()) {
				clipX = this.getWidth();
				clipW = 0;
			}
			else {
				clipX = x;
				clipW = w;
			}
		}

		if (y < 0) {
			clipY = 0;
			clipH = h + y;
		}
		else {
			if (y > this.getHeight()) {
				clipY = this.getHeight();
				clipH = 0;
			}
			else {
				clipY = y;
				clipH = h;
			}
		}

		if (clipX + clipW > this.getWidth()) {
			clipW = this.getWidth() - clipX;
		}

		if (clipY + clipH > this.getHeight()) {
			clipH = this.getHeight() - clipY;
		}

		g.setClip(clipX, clipY, clipW, clipH);

		return;
	}

	/**
	 * UP and DOWN scroll by 10 pixels; LEFT and RIGHT switch location, reload its data and return
	 * to the top. The content height used here is headerHeight + 4 current rows (<< 2) +
	 * (forecastCount - 1) forecast rows + the update-date row.
	 */
	protected void keyPressed(int key) {

		synchronized(this) {

			int action;

			action = this.getGameAction(key);

			if (action == Canvas.UP) {

				// Drops to 0 rather than going negative when fewer than 10 pixels remain.
				if (scrollOffset > 10) {
					scrollOffset -= 10;
				}
				else {
					scrollOffset = 0;
				}

				this.repaint();
			}
			else if (action == Canvas.DOWN) {

				// The content fits on screen, so there is nothing to scroll.
				if (this.getHeight() > (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight)) {
					scrollOffset = 0;
				}
				else if (scrollOffset + this.getHeight() < (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - 10)) {
					scrollOffset += 10;
				}
				else {
					// Within 10 pixels of the end, the offset jumps to the last value, content
					// height minus canvas height. Example: with content 300 and canvas 200, offset
					// 85 steps to 95, and the next press lands on 100.
					scrollOffset = headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - this.getHeight();
				}

				this.repaint();
			}
			else if (action == Canvas.LEFT) {

				this.previousLocation();
				this.loadForecasts();
				scrollOffset = 0;
				this.repaint();
			}
			else if (action == Canvas.RIGHT) {

				this.nextLocation();
				this.loadForecasts();
				scrollOffset = 0;
				this.repaint();
			}
		}

		return;
	}

	/**
	 * A repeat of a held key acts exactly like keyPressed, so holding a key keeps scrolling or
	 * keeps switching locations.
	 */
	protected void keyRepeated(int key) {

		synchronized(this) {

			int action;

			action = this.getGameAction(key);

			if (action == Canvas.UP) {

				if (scrollOffset > 10) {
					scrollOffset -= 10;
				}
				else {
					scrollOffset = 0;
				}

				this.repaint();
			}
			else if (action == Canvas.DOWN) {

				if (this.getHeight() > (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight)) {
					scrollOffset = 0;
				}
				else if (scrollOffset + this.getHeight() < (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - 10)) {
					scrollOffset += 10;
				}
				else {
					scrollOffset = headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - this.getHeight();
				}

				this.repaint();
			}
			else if (action == Canvas.LEFT) {

				this.previousLocation();
				this.loadForecasts();
				scrollOffset = 0;
				this.repaint();
			}
			else if (action == Canvas.RIGHT) {

				this.nextLocation();
				this.loadForecasts();
				scrollOffset = 0;
				this.repaint();
			}
		}

		return;
	}

	/**
	 * Records where a touch starts, both for swipe detection and as the first reference point for
	 * dragging. This handler does not take the lock.
	 */
	protected void pointerPressed(int x, int y) {

		pressX = x;
		pressY = y;
		lastX = x;
		lastY = y;

		return;
	}

	/**
	 * A release more than 20 pixels to the side of the press switches location: moving right goes
	 * to the previous location, moving left to the next. Example: a press at x = 100 and a release
	 * at x = 130 moves back one location.
	 */
	protected void pointerReleased(int x, int y) {

		synchronized(this) {

			if (pressX != -1 && pressY != -1) {

				// Drags that moved 40 pixels or more up or down never switch location.
				if ((pressY < y && y - pressY < 40) || (pressY > y && pressY - y < 40)) {

					if (pressX < x && x - pressX > 20) {
						this.previousLocation();
						this.loadForecasts();
						scrollOffset = 0;
						this.repaint();
					}
					else if (pressX > x && pressX - x > 20) {
						this.nextLocation();
						this.loadForecasts();
						scrollOffset = 0;
						this.repaint();
					}
				}

				// Resets the sentinels, so a later release without a new press does nothing.
				pressX = -1;
				pressY = -1;
				lastX = -1;
				lastY = -1;
			}
		}

		return;
	}

	/**
	 * Scrolls by the exact pixel distance moved since the previous event. Dragging up raises the
	 * offset and dragging down lowers it, within the same limits as the DOWN and UP keys.
	 */
	protected void pointerDragged(int x, int y) {

		synchronized(this) {

			if (lastX != -1 && lastY != -1) {

				if (lastY > y) {

					if (this.getHeight() > (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight)) {
						scrollOffset = 0;
					}
					else if (scrollOffset + this.getHeight() < (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - (lastY - y))) {
						scrollOffset += lastY - y;
					}
					else {
						// Example: with content 300, canvas 200 and offset 90, a drag up by 15
						// would give 105, which is past the end, so the offset becomes 100.
						scrollOffset = headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - this.getHeight();
					}

					this.repaint();
				}
				else if (lastY < y) {

					if (scrollOffset > y - lastY) {
						scrollOffset -= y - lastY;
					}
					else {
						scrollOffset = 0;
					}

					this.repaint();
				}
			}

			// Stored on every drag event, so the next event measures from this point.
			lastX = x;
			lastY = y;
		}

		return;
	}

	/**
	 * Recomputes the heights and column widths from the current data and clamps scrollOffset. It
	 * then draws top to bottom, placing each item at its content position minus scrollOffset. Each
	 * text or icon is drawn inside a clip that is saved and restored around it, so long strings
	 * cannot spill into neighbouring cells.
	 */
	protected void paint(Graphics g) {

		synchronized(this) {

			int index;

			headerHeight = titleFont.getHeight() + 2;

			g.setColor(0xffffff);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());

			if (forecastCount > 0) {

				int[] cols;

				// Widths for the icon, day name, condition and temperature columns; the condition
				// column gets whatever width the other three leave.
				cols = new int[4];
				currentRowHeight = currentFont.getHeight() + 2;
				forecastRowHeight = forecastFont.getHeight() + 2;
				updateDateRowHeight = updateDateFont.getHeight() + 2;

				for (index = 0; index < 4; index++) {
					cols[index] = 0;
				}

				// Sizing pass over the forecast rows only. A column grows only when an entry is
				// wider than its current width, and then takes that width plus 2. A taller icon
				// makes every forecast row its height plus 2.
				for (index = 1; index < forecastCount; index++) {

					Image image;
					String string;

					image = ((WeatherDataClass) forecasts.elementAt(index)).GetIconImage();
					string = ((WeatherDataClass) forecasts.elementAt(index)).GetHighTempStr(SettingStorageClass.GetSIUnitsInUse()) + " / " + ((WeatherDataClass) forecasts.elementAt(index)).GetLowTempStr(SettingStorageClass.GetSIUnitsInUse());

					if (image != null && forecastRowHeight < image.getHeight()) {
						forecastRowHeight = image.getHeight() + 2;
					}

					if (image != null && cols[0] < image.getWidth()) {
						cols[0] = image.getWidth() + 2;
					}

					if (cols[1] < forecastFont.stringWidth(((WeatherDataClass) forecasts.elementAt(index)).GetDayOfWeek())) {
						cols[1] = forecastFont.stringWidth(((WeatherDataClass) forecasts.elementAt(index)).GetDayOfWeek()) + 2;
					}

					if (cols[3] < forecastFont.stringWidth(string)) {
						cols[3] = forecastFont.stringWidth(string) + 2;
					}
				}

				int totalWidth = 0;

				for (index = 0; index < 4; index++) {

					if (index != 2) {
						totalWidth += cols[index];
					}
				}

				// Example: on a 240-pixel canvas with icon, day and temperature columns of 20, 30
				// and 60 pixels, the condition column gets 130. It is floored at 0 when the others
				// already exceed the canvas width.
				cols[2] = this.getWidth() - totalWidth;

				if (cols[2] < 0) {
					cols[2] = 0;
				}

				int rowY;

				// Clamps the offset again because this paint may have enlarged forecastRowHeight,
				// or a shorter location may have been loaded since the last scroll.
				if (this.getHeight() > (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight)) {
					scrollOffset = 0;
				}
				else if (scrollOffset + this.getHeight() > (headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight)) {
					scrollOffset = headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) + updateDateRowHeight - this.getHeight();
				}

				// The header scrolls with the content instead of staying fixed.
				rowY = 0 - scrollOffset;

				g.setColor(0x66ff);
				g.fillRect(0, rowY, this.getWidth(), headerHeight);

				// Clip rectangle

				int oldClipX;
				int oldClipY;
				int oldClipW;
				int oldClipH;

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				g.setFont(titleFont);
				g.setColor(0xffffff);

				// The title is centred horizontally and bottom-aligned one pixel above the end of
				// the header.
				this.setClipRect(g, (this.getWidth() - titleFont.stringWidth(titleText)) / 2, rowY + 1, titleFont.stringWidth(titleText), headerHeight - 1);
					
				g.drawString(titleText, (this.getWidth() - titleFont.stringWidth(titleText)) / 2, rowY + headerHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

				// Current conditions

				rowY = headerHeight - scrollOffset;

				g.setColor(0xffffff);
				g.fillRect(0, rowY, this.getWidth(), currentRowHeight << 2);

				// A single white block lies behind the four current rows, which show element 0's
				// high temperature, condition, humidity and wind, each centred on its own row.
				String current1 = ((WeatherDataClass) forecasts.elementAt(0)).GetHighTempStr(SettingStorageClass.GetSIUnitsInUse());
				String current2 = ((WeatherDataClass) forecasts.elementAt(0)).GetCondition();
				String current3 = ((WeatherDataClass) forecasts.elementAt(0)).GetHumidity();
				String current4 = ((WeatherDataClass) forecasts.elementAt(0)).GetWind(SettingStorageClass.GetSIUnitsInUse());

				// Clip current1

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				g.setFont(currentFont);
				g.setColor(0);

				this.setClipRect(g, (this.getWidth() - currentFont.stringWidth(current1)) / 2, rowY + 1, currentFont.stringWidth(current1), currentRowHeight - 1);
					
				g.drawString(current1, (this.getWidth() - currentFont.stringWidth(current1)) / 2, rowY + currentRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

				// Clip current2

				rowY = rowY + currentRowHeight;

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				this.setClipRect(g, (this.getWidth() - currentFont.stringWidth(current2)) / 2, rowY + 1, currentFont.stringWidth(current2), currentRowHeight - 1);
					
				g.drawString(current2, (this.getWidth() - currentFont.stringWidth(current2)) / 2, rowY + currentRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

				// Clip current3

				rowY = rowY + currentRowHeight;

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				this.setClipRect(g, (this.getWidth() - currentFont.stringWidth(current3)) / 2, rowY + 1, currentFont.stringWidth(current3), currentRowHeight - 1);
					
				g.drawString(current3, (this.getWidth() - currentFont.stringWidth(current3)) / 2, rowY + currentRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

				// Clip current4

				rowY = rowY + currentRowHeight;

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				this.setClipRect(g, (this.getWidth() - currentFont.stringWidth(current4)) / 2, rowY + 1, currentFont.stringWidth(current4), currentRowHeight - 1);
					
				g.drawString(current4, (this.getWidth() - currentFont.stringWidth(current4)) / 2, rowY + currentRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

				// Forecast rows start below the four current rows.
				rowY = headerHeight + (currentRowHeight << 2) - scrollOffset;

				for (index = 1; index < forecastCount; index++) {

					int colX;

					colX = 0;

					// Consecutive forecast rows alternate between two fills.
					if (index % 2 == 1) {
						g.setColor(0x99ccff);
						g.fillRect(0, rowY, this.getWidth(), forecastRowHeight);
						g.setFont(forecastFont);
						g.setColor(0);
					}
					else {
						g.setColor(0x66ccff);
						g.fillRect(0, rowY, this.getWidth(), forecastRowHeight);
						g.setFont(forecastFont);
						g.setColor(0);
					}

					// Clip rectangle

					oldClipX = g.getClipX();
					oldClipY = g.getClipY();
					oldClipW = g.getClipWidth();
					oldClipH = g.getClipHeight();

					// The icon sits 2 pixels inside its column and is bottom-aligned. An entry
					// without an icon leaves the cell empty.
					this.setClipRect(g, colX + 1, rowY + 1, cols[0] - 1, forecastRowHeight - 1);

					if (((WeatherDataClass) forecasts.elementAt(index)).GetIconImage() != null) {
						g.drawImage(((WeatherDataClass) forecasts.elementAt(index)).GetIconImage(), colX + 2, rowY + forecastRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}

					colX = colX + cols[0];

					this.setClipRect(g, colX + 1, rowY + 1, cols[1] - 1, forecastRowHeight - 1);

					// When no icon made the row taller, text sits at the bottom of the row;
					// otherwise it is centred vertically. Example: a 30-pixel icon gives a
					// 32-pixel row, and a 14-pixel font then puts the text bottom at rowY + 9 + 14
					// - 1 = rowY + 22.
					if (forecastRowHeight == forecastFont.getHeight() + 2) {
						g.drawString(((WeatherDataClass) forecasts.elementAt(index)).GetDayOfWeek(), colX + 2, rowY + forecastRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}
					else {
						g.drawString(((WeatherDataClass) forecasts.elementAt(index)).GetDayOfWeek(), colX + 2, rowY + (forecastRowHeight - forecastFont.getHeight()) / 2 + forecastFont.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
					}

					colX = colX + cols[1];

					this.setClipRect(g, colX + 1, rowY + 1, cols[2] - 1, forecastRowHeight - 1);

					if (forecastRowHeight == forecastFont.getHeight() + 2) {
						// The condition is centred within its column and shifted 2 pixels right.
						g.drawString(((WeatherDataClass) forecasts.elementAt(index)).GetCondition(), colX + (cols[2] - forecastFont.stringWidth(((WeatherDataClass) forecasts.elementAt(index)).GetCondition())) / 2 + 2, rowY + forecastRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}
					else {
						g.drawString(((WeatherDataClass) forecasts.elementAt(index)).GetCondition(), colX + (cols[2] - forecastFont.stringWidth(((WeatherDataClass) forecasts.elementAt(index)).GetCondition())) / 2 + 2, rowY + (forecastRowHeight - forecastFont.getHeight()) / 2 + forecastFont.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
					}

					colX = colX + cols[2];

					String string = ((WeatherDataClass) forecasts.elementAt(index)).GetHighTempStr(SettingStorageClass.GetSIUnitsInUse()) + " / " + ((WeatherDataClass) forecasts.elementAt(index)).GetLowTempStr(SettingStorageClass.GetSIUnitsInUse());

					this.setClipRect(g, colX + 1, rowY + 1, cols[3] - 1, forecastRowHeight - 1);

					if (forecastRowHeight == forecastFont.getHeight() + 2) {
						g.drawString(string, colX + 2, rowY + forecastRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
					}
					else {
						g.drawString(string, colX + 2, rowY + (forecastRowHeight - forecastFont.getHeight()) / 2 + forecastFont.getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
					}

					rowY = rowY + forecastRowHeight;

					// Restore clip rectangle

					g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
				}

				// Computed from the heights rather than from the running rowY, so the update-date
				// row follows the last forecast row.
				rowY = headerHeight + (currentRowHeight << 2) + (forecastRowHeight * (forecastCount - 1)) - scrollOffset;

				String string = UtilClass.FormatUpdateDate(updateDate);

				// Clip rectangle

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				g.setFont(updateDateFont);
				g.setColor(0);

				this.setClipRect(g, (this.getWidth() - updateDateFont.stringWidth(string)) / 2, rowY + 1, updateDateFont.stringWidth(string), updateDateRowHeight - 1);
					
				g.drawString(string, (this.getWidth() - updateDateFont.stringWidth(string)) / 2, rowY + updateDateRowHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			}
			else {
				// Zero heights reduce the handlers' content height to headerHeight alone. DOWN and
				// drags then leave the offset at 0 whenever the canvas is taller than the header.
				currentRowHeight = 0;
				forecastRowHeight = 0;
				updateDateRowHeight = 0;
				scrollOffset = 0;

				// In this branch the header is drawn fixed at the top, since nothing scrolls.
				g.setColor(0x66ff);
				g.fillRect(0, 0, this.getWidth(), headerHeight);

				// Clip rectangle

				int oldClipX;
				int oldClipY;
				int oldClipW;
				int oldClipH;

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				g.setFont(titleFont);
				g.setColor(0xffffff);

				this.setClipRect(g, (this.getWidth() - titleFont.stringWidth(titleText)) / 2, 1, titleFont.stringWidth(titleText), headerHeight - 1);
					
				g.drawString(titleText, (this.getWidth() - titleFont.stringWidth(titleText)) / 2, headerHeight - 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);

				g.setFont(messageFont);
				g.setColor(0);

				// Clip rectangle

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				// The message is centred horizontally, and its top sits at half of the canvas
				// height minus the header height.
				this.setClipRect(g, (this.getWidth() - messageFont.stringWidth("Data is not available")) / 2, (this.getHeight() - headerHeight) / 2, messageFont.stringWidth("Data is not available"), messageFont.getHeight());
					
				g.drawString("Data is not available", (this.getWidth() - messageFont.stringWidth("Data is not available")) / 2, (this.getHeight() - headerHeight) / 2 + messageFont.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			}

			// Drawn last and at y = 0, so the badge covers the top-right corner whatever the
			// scroll position and whichever branch ran.
			if (updating) {
				
				g.setColor(0xffcc99);
				g.fillRect(this.getWidth() - titleFont.stringWidth("Updating..."), 0, titleFont.stringWidth("Updating..."), updatingFont.getHeight() + 2);

				// Clip rectangle

				int oldClipX;
				int oldClipY;
				int oldClipW;
				int oldClipH;

				oldClipX = g.getClipX();
				oldClipY = g.getClipY();
				oldClipW = g.getClipWidth();
				oldClipH = g.getClipHeight();

				g.setFont(updatingFont);
				g.setColor(0x660000);

				this.setClipRect(g, this.getWidth() - titleFont.stringWidth("Updating..."), 1, titleFont.stringWidth("Updating..."), updatingFont.getHeight() + 1);

				g.drawString("Updating...", this.getWidth() - titleFont.stringWidth("Updating..."), updatingFont.getHeight() + 1, Graphics.BOTTOM | Graphics.LEFT);

				// Restore clip rectangle

				g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			}
		}

		return;
	}

	/**
	 * Only sets the flag and repaints to show the badge; the data stays untouched until EndUpdate.
	 */
	public void StartUpdate() {

		synchronized(this) {

			updating = true;
			this.repaint();
		}

		return;
	}

	/**
	 * Reloads the location list and clamps the index before loadForecasts reads it. Example: at
	 * index 4 with 3 locations left, the index becomes 2. Clearing updating removes the badge on
	 * the repaint.
	 */
	public void EndUpdate() {

		synchronized(this) {

			updating = false;
			locations = LocationStorageClass.GetListOfCopiesSortedByName();

			if (locations.size() > 0) {

				if (locationIndex > locations.size() - 1) {
					locationIndex = locations.size() - 1;
				}
			}
			else {
				locationIndex = 0;
			}

			this.loadForecasts();
			this.repaint();
		}

		return;
	}

	/**
	 * Returns 0 when there are no locations, instead of indexing the empty list.
	 */
	public int GetCurrentLocationId() {

		synchronized(this) {

			if (locations.size() > 0) {
				return ((LocationClass) locations.elementAt(locationIndex)).GetId();
			}
			else {
				return 0;
			}
		}
	}
}
