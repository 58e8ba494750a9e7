/*
 * Places a draggable toggle button and up to nine draggable seat panels inside a host FrameLayout,
 * and redraws the panels from the shared HudState about once a second while started. start adds
 * the toggle and begins a self-rescheduling refresh loop. Each refresh copies the seats under the
 * state's lock, derives a player count, and skips all view work when a signature of the rendered
 * inputs has not changed; otherwise syncSeatCount adds or removes panels to match before they are
 * filled. Per-view positions, the hidden flag and a position schema number persist in
 * SharedPreferences, and dragging writes positions back on release.
 */
package com.lordalor.web.hud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wp.hook.HudService;
import com.wp.hook.state.HudState;
import com.wp.ui.userdetail.UserDetailActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InAppHudController {

    private static final String PREFS = "wehudweb_in_app_hud";
    /**
     * When the stored schema is below this number, the constructor drops only the saved toggle
     * position so it falls back to its default; saved seat positions are kept.
     */
    private static final int POSITION_SCHEMA_VERSION = 2;
    private static final int EDGE_MARGIN_DP = 12;
    private static final int CONTROL_WIDTH_DP = 76;
    private static final int CONTROL_HEIGHT_DP = 28;
    private static final int SEAT_WIDTH_DP = 116;
    private static final int SEAT_HEIGHT_DP = 78;

    private final Activity activity;

    private final FrameLayout host;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the controller
     * must be created on a thread with a Looper, and every refresh and view change then runs on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Entry i is the panel for seat slot i+1; after a redraw its size equals that redraw's player
     * count.
     */
    private final ArrayList<HudSeatView> seatViews = new ArrayList<HudSeatView>();

    private TextView controlView;

    private boolean started;

    private boolean hidden;

    /**
     * Cleared wherever the next refresh must redraw; a built signature always contains the hidden
     * flag and host size, so it can never equal the cleared value.
     */
    private String lastRenderSignature = "";

    /**
     * The loop keeps itself alive only while started; stop also removes the pending post, so no
     * further tick runs.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            refresh();
            handler.postDelayed(this, 1000L);
        }
    };

    public InAppHudController(Activity activity, FrameLayout host) {
        this.activity = activity;
        this.host = host;
        SharedPreferences p = prefs();
        hidden = p.getBoolean("hidden", false);
        if (p.getInt("position_schema", 0) < POSITION_SCHEMA_VERSION) {
            p.edit()
                    .remove("control_x")
                    .remove("control_y")
                    .putInt("position_schema", POSITION_SCHEMA_VERSION)
                    .apply();
        }
    }

    /**
     * Calling start twice has no effect. Turning off clipping lets children draw outside their
     * bounds. The refresh is posted rather than run directly because the host may not be laid out
     * yet; refresh returns early at zero width and the loop retries a second later.
     */
    public void start() {
        if (started) return;
        started = true;
        lastRenderSignature = "";
        host.setClipChildren(false);
        host.setClipToPadding(false);
        controlView = makeControlView();
        addPositioned(controlView, "control", dp(24), dp(84), controlWidth(), controlHeight());
        handler.post(refreshRunnable);
    }

    /**
     * Removes every child of the host, not only the HUD views, and also drops any refresh queued
     * by refreshNow.
     */
    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        seatViews.clear();
        host.removeAllViews();
        controlView = null;
        lastRenderSignature = "";
    }

    /**
     * Queues one extra refresh outside the one-second loop; it still goes through the signature
     * check, so unchanged inputs redraw nothing.
     */
    public void refreshNow() {
        if (!started) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private TextView makeControlView() {
        TextView out = new TextView(activity);
        out.setTextColor(Color.WHITE);
        out.setTextSize(12);
        out.setGravity(Gravity.CENTER);
        out.setTypeface(Typeface.DEFAULT_BOLD);
        out.setBackground(pillBackground(Color.argb(230, 13, 53, 72), Color.argb(225, 78, 227, 207), 18));
        // Clearing the signature and refreshing at once applies the new visibility immediately
        // instead of on the next tick.
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidden = !hidden;
                prefs().edit().putBoolean("hidden", hidden).apply();
                lastRenderSignature = "";
                refresh();
            }
        });
        // The drag listener consumes every touch event, so this click listener only fires through
        // performClick after a short tap.
        attachDrag(out, "control");
        return out;
    }

    /**
     * The index is zero-based: the placeholder shows slot index+1, while the saved position key
     * uses the index itself, so slot 1 is stored under seat_0.
     */
    private HudSeatView makeSeatView(final int index) {
        final HudSeatView out = new HudSeatView(activity);
        out.setDisplay(HudService.placeholderDisplay(index + 1));
        out.setBackground(seatBackground(false, false));
        out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Placeholder panels and seats without a user keep an empty id, and tapping them
                // does nothing.
                if (out.userId.length() == 0) return;
                Intent intent = new Intent(activity, UserDetailActivity.class);
                intent.setAction("com.wp.10010.UserDetailActivity_action");
                // A prefixed id is split into the bare id plus a platform extra; for example
                // "dpzx:42" sends userId "42" with gamePlatform "dpzx".
                if (out.userId.startsWith("dpzx:")) {
                    intent.putExtra("userId", out.userId.substring("dpzx:".length()));
                    intent.putExtra("gamePlatform", "dpzx");
                } else {
                    intent.putExtra("userId", out.userId);
                }
                activity.startActivity(intent);
            }
        });
        attachDrag(out, positionKey(index));
        return out;
    }

    private void refresh() {
        if (!started || activity.isFinishing() || controlView == null) return;
        // Before layout the host width is zero, and both clamping and the default seat layout need
        // a real size.
        if (host.getWidth() <= 0) return;

        HudState state = HudState.get();
        List<HudState.Seat> snapshot;
        int configuredPlayerCount;
        // Copying under the state's lock gives the render a stable snapshot while other threads
        // may keep updating the seats.
        synchronized (state) {
            snapshot = new ArrayList<HudState.Seat>();
            for (HudState.Seat s : state.seats.values()) snapshot.add(s.copy());
            configuredPlayerCount = state.playerCount;
        }
        // Sorting by seat index makes the signature independent of the map's iteration order.
        Collections.sort(snapshot, new Comparator<HudState.Seat>() {
            @Override
            public int compare(HudState.Seat a, HudState.Seat b) {
                return a.seatIndex - b.seatIndex;
            }
        });
        Map<Integer, HudState.Seat> seatBySlot = new HashMap<Integer, HudState.Seat>();
        int maxSeat = 0;
        for (HudState.Seat s : snapshot) {
            // Seats outside slots 1 to 9 stay in the snapshot and signature but are never mapped
            // to a panel.
            if (s.seatIndex < 1 || s.seatIndex > 9) continue;
            seatBySlot.put(s.seatIndex, s);
            maxSeat = Math.max(maxSeat, s.seatIndex);
        }
        // The count covers the highest occupied slot. Configured 6 with seats at 2 and 8 gives 8;
        // an empty snapshot uses the configured 6; a configured 0 is raised to 1 and 12 is capped
        // at 9.
        int roomPlayerCount = snapshot.isEmpty() ? configuredPlayerCount : Math.max(configuredPlayerCount, maxSeat);
        int playerCount = Math.max(1, Math.min(9, roomPlayerCount));
        String signature = renderSignature(snapshot, playerCount);
        if (signature.equals(lastRenderSignature)) return;
        lastRenderSignature = signature;

        controlView.setText(hidden ? "显示" : "隐藏");
        keepInBounds(controlView);
        syncSeatCount(playerCount);

        for (int slot = 1; slot <= seatViews.size(); slot++) {
            HudSeatView view = seatViews.get(slot - 1);
            HudState.Seat seat = seatBySlot.get(slot);
            // With no seats at all, every panel shows a placeholder; once any seat exists, only
            // occupied slots show. Hiding affects only the panels, while the toggle stays visible.
            boolean shouldShow = !hidden && (snapshot.isEmpty() || seat != null);
            view.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            if (shouldShow) {
                keepInBounds(view);
                HudService.HudDisplayData display = seat == null
                        ? HudService.placeholderDisplay(slot)
                        : HudService.displayForSeat(seat);
                // Kept on the view so the click listener can open the matching user.
                view.userId = seat == null || seat.userId == null ? "" : seat.userId;
                view.setBackground(seatBackground(display.positiveProfit, display.negativeProfit));
                view.setDisplay(display);
            }
        }
    }

    /**
     * Panels are trimmed from the end, so the lower slots keep their views; new panels take a
     * saved position if one exists, otherwise the default layout point for their index.
     */
    private void syncSeatCount(int playerCount) {
        while (seatViews.size() > playerCount) {
            HudSeatView view = seatViews.remove(seatViews.size() - 1);
            host.removeView(view);
        }
        while (seatViews.size() < playerCount) {
            int index = seatViews.size();
            HudSeatView view = makeSeatView(index);
            int[] point = defaultSeatPosition(index);
            addPositioned(view, positionKey(index), point[0], point[1], seatWidth(), seatHeight());
            seatViews.add(view);
        }
    }

    /**
     * A saved position under key_x and key_y wins over the default. It is fully clamped only once
     * the host has a size; before that only negative values are corrected, and keepInBounds fixes
     * the rest on a later refresh.
     */
    private void addPositioned(View v, String key, int defaultX, int defaultY, int width, int height) {
        SharedPreferences p = prefs();
        int x = p.getInt(key + "_x", defaultX);
        int y = p.getInt(key + "_y", defaultY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        boolean hostReady = host.getWidth() > 0 && host.getHeight() > 0;
        params.leftMargin = hostReady ? clampX(x, width) : Math.max(0, x);
        params.topMargin = hostReady ? clampY(y, height) : Math.max(0, y);
        host.addView(v, params);
    }

    /**
     * Including the host size makes a resize or rotation trigger a redraw. Strings enter only as
     * hash codes, which keeps the signature short.
     */
    private String renderSignature(List<HudState.Seat> snapshot, int playerCount) {
        StringBuilder b = new StringBuilder(128);
        b.append(hidden)
                .append('|')
                .append(host.getWidth())
                .append('x')
                .append(host.getHeight())
                .append('|')
                .append(playerCount);
        for (HudState.Seat s : snapshot) {
            b.append('|')
                    .append(s.seatIndex)
                    .append(':')
                    .append(hash(s.userId))
                    .append(':')
                    .append(hash(s.nickname))
                    .append(':')
                    .append(hash(s.statSummary))
                    .append(':')
                    .append(hash(s.statRaw))
                    .append(':')
                    .append(s.statUpdatedAt)
                    .append(':')
                    .append(s.statFromCache)
                    .append(':')
                    .append(hash(s.liveAdvice))
                    .append(':')
                    .append(hash(s.liveAction))
                    .append(':')
                    .append(s.liveAmount)
                    .append(':')
                    .append(s.liveUpdatedAt);
        }
        return b.toString();
    }

    /**
     * Null maps to 0, so a missing string and an absent field give the same signature part.
     */
    private static int hash(String value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Movement follows the raw pointer delta since the down event, added to the margins recorded
     * then, so the view tracks the finger without jumping.
     */
    private void attachDrag(final View v, final String key) {
        v.setOnTouchListener(new View.OnTouchListener() {
            private float downRawX;
            private float downRawY;
            private int startX;
            private int startY;
            private long downAt;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = lp.leftMargin;
                    startY = lp.topMargin;
                    downAt = System.currentTimeMillis();
                    // Returning true on down is what makes the view receive the following move and
                    // up events.
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    lp.leftMargin = clampX(startX + Math.round(event.getRawX() - downRawX), lp.width);
                    lp.topMargin = clampY(startY + Math.round(event.getRawY() - downRawY), lp.height);
                    view.setLayoutParams(lp);
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // The position is saved even for a tap, which rewrites the unchanged margins.
                    savePosition(key, lp.leftMargin, lp.topMargin);
                    // A short touch with little movement counts as a tap.
                    boolean clicked = event.getAction() == MotionEvent.ACTION_UP
                            && (System.currentTimeMillis() - downAt) < 220
                            && Math.abs(event.getRawX() - downRawX) < dp(8)
                            && Math.abs(event.getRawY() - downRawY) < dp(8);
                    // At density 3.0 the tap limit is under 24 px of travel on each axis and under
                    // 220 ms.
                    if (clicked) view.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Layout params are reassigned only when clamping changed them, which avoids a relayout on
     * every redraw.
     */
    private void keepInBounds(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        int x = clampX(lp.leftMargin, lp.width);
        int y = clampY(lp.topMargin, lp.height);
        if (x != lp.leftMargin || y != lp.topMargin) {
            lp.leftMargin = x;
            lp.topMargin = y;
            v.setLayoutParams(lp);
        }
    }

    /**
     * Host size is padded to at least one seat plus two margins, so the computed points stay
     * non-negative on a tiny host. The table places index 0 at bottom centre and the rest around
     * an oval. Example at density 3 with a 1080-px-wide host: seat 348, margin 36, right 696,
     * nearLeft 54, nearRight min(778, 732) = 732, centre 366.
     */
    private int[] defaultSeatPosition(int index) {
        int width = Math.max(host.getWidth(), seatWidth() + edgeMargin() * 2);
        int height = Math.max(host.getHeight(), seatHeight() + edgeMargin() * 2);
        int left = edgeMargin();
        int right = Math.max(left, width - seatWidth() - left);
        int nearLeft = Math.max(left, Math.round(width * 0.05f));
        int nearRight = clampX(Math.round(width * 0.72f), seatWidth());
        int midLeft = clampX(Math.round(width * 0.34f), seatWidth());
        int midRight = clampX(Math.round(width * 0.53f), seatWidth());
        int xHeroCenter = Math.max(left, (width - seatWidth()) / 2);
        int y1 = clampY(Math.round(height * 0.16f), seatHeight());
        int y2 = clampY(Math.round(height * 0.28f), seatHeight());
        int y3 = clampY(Math.round(height * 0.50f), seatHeight());
        int y4 = clampY(Math.round(height * 0.74f), seatHeight());
        int yHero = clampY(Math.round(height * 0.84f), seatHeight());
        int[][] seatPoints = new int[][]{
                {xHeroCenter, yHero},
                {nearLeft, y4},
                {left, y3},
                {nearLeft, y2},
                {midLeft, y1},
                {midRight, y1},
                {nearRight, y2},
                {right, y3},
                {nearRight, y4}
        };
        // Indexes past the table reuse the last point; refresh caps the count at 9, so indexes
        // stay within 0 to 8 there.
        return seatPoints[Math.min(index, seatPoints.length - 1)];
    }

    /**
     * When both flags are set, the negative colours win.
     */
    private GradientDrawable seatBackground(boolean positive, boolean negative) {
        int fill = negative
                ? Color.argb(224, 70, 29, 43)
                : positive
                ? Color.argb(224, 9, 75, 67)
                : Color.argb(224, 15, 42, 65);
        int stroke = negative
                ? Color.argb(225, 255, 116, 116)
                : positive
                ? Color.argb(225, 78, 227, 178)
                : Color.argb(210, 89, 166, 192);
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(9));
        // Rounding can give 0 px at low density, so the stroke is kept at least 1 px.
        background.setStroke(Math.max(1, dp(1)), stroke);
        return background;
    }

    private GradientDrawable pillBackground(int fill, int stroke, float radiusDp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(fill);
        background.setCornerRadius(dp(radiusDp));
        background.setStroke(Math.max(1, dp(1)), stroke);
        return background;
    }

    private void savePosition(String key, int x, int y) {
        prefs().edit().putInt(key + "_x", x).putInt(key + "_y", y).apply();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * A view wider than the host gets a maximum of 0 and is pinned to the left edge. Otherwise,
     * for example, x 900 with width 348 in a 1080-px host becomes 732.
     */
    private int clampX(int x, int width) {
        int max = Math.max(0, host.getWidth() - width);
        return Math.max(0, Math.min(max, x));
    }

    private int clampY(int y, int height) {
        int max = Math.max(0, host.getHeight() - height);
        return Math.max(0, Math.min(max, y));
    }

    private int controlWidth() {
        return dp(CONTROL_WIDTH_DP);
    }

    private int controlHeight() {
        return dp(CONTROL_HEIGHT_DP);
    }

    private int seatWidth() {
        return dp(SEAT_WIDTH_DP);
    }

    private int seatHeight() {
        return dp(SEAT_HEIGHT_DP);
    }

    private int edgeMargin() {
        return dp(EDGE_MARGIN_DP);
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 12 dp becomes 33 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static String positionKey(int slot) {
        return "seat_" + slot;
    }

    /**
     * Draws the display cells as a text grid. The userId field is left package-visible so the
     * controller's click listener can read it.
     */
    private final class HudSeatView extends View {
        private final Paint paint;
        private HudService.HudDisplayData display = HudService.placeholderDisplay(0);
        String userId = "";

        HudSeatView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void setDisplay(HudService.HudDisplayData value) {
            // A null value falls back to the slot-0 placeholder, so onDraw always has cells to lay
            // out.
            display = value == null ? HudService.placeholderDisplay(0) : value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float[] columns = new float[]{
                    getWidth() * 0.18f,
                    getWidth() * 0.50f,
                    getWidth() * 0.82f
            };
            float padding = dp(5);
            // Rows split the height minus 10 dp equally. Row 0 is one centred title cell, shrunk
            // to fit; each later row must have at least three cells, drawn at 18, 50 and 82
            // percent of the width.
            float rowHeight = (getHeight() - dp(10)) / (float) display.cells.length;
            for (int row = 0; row < display.cells.length; row++) {
                if (row == 0) {
                    String cell = display.cells[row][0];
                    paint.setColor(HudService.displayCellColor(cell));
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    setTextSizeToFit(cell, 9.0f, 6.5f, getWidth() - dp(8));
                    Paint.FontMetrics metrics = paint.getFontMetrics();
                    // Ascent is negative, so subtracting half of ascent plus descent centres the
                    // glyphs on the row's midline.
                    float y = padding + row * rowHeight + rowHeight / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
                    canvas.drawText(cell, getWidth() * 0.50f, y, paint);
                } else {
                    paint.setTypeface(Typeface.MONOSPACE);
                    paint.setTextSize(sp(8.0f));
                    Paint.FontMetrics metrics = paint.getFontMetrics();
                    float y = padding + row * rowHeight + rowHeight / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
                    for (int column = 0; column < columns.length; column++) {
                        String cell = display.cells[row][column];
                        paint.setColor(HudService.displayCellColor(cell));
                        canvas.drawText(cell, columns[column], y, paint);
                    }
                }
            }
        }

        /**
         * Steps down by 0.5 sp until the text fits or the size reaches the minimum; from 9 sp to
         * 6.5 sp that is about five reductions, and text still too wide is drawn at the smallest
         * size.
         */
        private void setTextSizeToFit(String text, float maxSp, float minSp, float maxWidth) {
            float size = sp(maxSp);
            float min = sp(minSp);
            paint.setTextSize(size);
            while (size > min && paint.measureText(text) > maxWidth) {
                size -= sp(0.5f);
                paint.setTextSize(size);
            }
        }

        /**
         * Uses scaledDensity, so the user's system font scale enlarges the cell text.
         */
        private float sp(float value) {
            return value * getResources().getDisplayMetrics().scaledDensity;
        }
    }
}
