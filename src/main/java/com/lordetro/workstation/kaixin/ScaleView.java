/*
 * Shows an image read from a file and lets the user draw measurements over it, turning screen
 * distances into lengths, perimeters and areas with a coefficient stored in the file's last bytes.
 * Touches reach onTouchEvent (plus a gesture listener that resizes circles), and outside callers
 * use moveHandle; both move the start and end points of the current DrawItem in measures and call
 * updateMeasure or updateArc, which rebuild its Path and numbers. Straight lines also yield a day
 * count, a week/day label and a date label, kept in per-slot text arrays that onDraw prints.
 * setMode finishes open items and appends a new one, while moveHandle(5) confirms the current one.
 * A separate lean mode, driven by flags on ImageFragment.instance, measures two lines and combines
 * them in a fixed formula.
 */
package com.lordetro.workstation.kaixin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.lordetro.workstation56g.kaixin.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScaleView  extends View {

    /**
     * Evaluates one coordinate of a cubic Bézier curve with t given in hundredths: ratio = t / 100
     * weights xPoints[0] by ratio³, the two controls by 3·ratio²·(1−ratio) and 3·ratio·(1−ratio)²,
     * and xPoints[3] by (1−ratio)³. So t = 100 returns xPoints[0] and t = 0 returns xPoints[3]; at
     * t = 50 each end weighs 1/8 and each control 3/8. All four entries must exist.
     */
    private float bezierX(int t, float[] xPoints){
        float x = 0;
        float ratio;

        ratio = (float)t / 100;
        x = xPoints[0] * ratio * ratio * ratio;
        x += 3 * xPoints[1] * ratio * ratio * (1 - ratio);
        x += 3 * xPoints[2] * ratio * (1 - ratio) * (1 - ratio);
        x += xPoints[3] * (1 - ratio) * (1 - ratio) * (1 - ratio);

        return x;
    }

    /**
     * Same cubic weighting as bezierX, for y coordinates; both must be called with the same t for
     * the pair to be a point on the curve.
     */
    private float bezierY(int t, float[] yPoints){
        float y = 0;
        float ratio;

        ratio = (float)t / 100;

        y = yPoints[0] * ratio * ratio * ratio;
        y += 3 * yPoints[1] * ratio * ratio * (1 - ratio);
        y += 3 * yPoints[2] * ratio * (1 - ratio) * (1 - ratio);
        y += yPoints[3] * (1 - ratio) * (1 - ratio) * (1 - ratio);

        return y;
    }

    /**
     * Reads the first four bytes as a big-endian IEEE 754 float, as DataInputStream does; any
     * further bytes are ignored, and fewer than four end in an EOFException.
     */
    public static float bytesToFloat(byte[] b) throws IOException {
        ByteArrayInputStream bout = new ByteArrayInputStream(b);
        DataInputStream in=new DataInputStream(bout);
        return in.readFloat();
    }

    /**
     * Lean-mode counterpart of moveHandle: codes 1 to 4 nudge the end point of the line being
     * drawn by one pixel up, down, left or right, and code 5 confirms. Any other code only
     * redraws.
     */
    private void adjustHandle(int code){
        switch (code){
            case 1:
                endY--;
                break;
            case 2:
                endY++;
                break;
            case 3:
                endX--;
                break;
            case 4:
                endX++;
                break;
            // Confirming the first line moves on to the second and clears both points, so the next
            // touches start a fresh line while the first length survives in lastLength. Confirming
            // the second line sets pendingRefresh, leaves lean mode and drops every DrawItem.
            case 5:
                if(ImageFragment.instance.selectedItem == 0) {
                    ImageFragment.instance.selectedItem = 1;
                    startX = 0;
                    startY = 0;
                    endX = 0;
                    endY = 0;
                }else {
                    ImageFragment.instance.pendingRefresh = true;
                    ImageFragment.instance.isLeanSwine = false;
                    measures.clear();
                }
                break;
        }
        invalidate();
    }

    /**
     * True only when the point lies more than 10 px inside every edge of the view; a point on the
     * 10 px margin itself counts as outside.
     */
    private boolean isInsideBounds(float x, float y){
        return (x > 10 && x < getWidth() - 10 && y > 10 && y < getHeight() - 10);
    }

    /**
     * Rebuilds the current measure for a new end position (x, y), with the item's left/top as the
     * fixed start; the local startX/startY hide the lean-mode fields. prevX/prevY must already
     * hold the previous end point, as onTouchEvent sets them before calling here.
     */
    private void updateMeasure(float x, float y) {
        RectF rectF = null;
        DrawItem item = measures.get(currentIndex);
        Path path = item.getPath();
        double dx;
        double dy;
        float startX  = item.getLeft();
        float startY = item.getTop();

        double measCoe = getMeasCoe();

        switch (item.getMode()){
            case POINT2POINT:
                // Point-to-point only moves the pen here; the smooth outline is built when
                // moveHandle(5) confirms the shape.
                path.moveTo(x, y);
                break;
            case IRREGULAR:
                // Freehand adds the new segment's length (times the coefficient, divided by 10)
                // and one shoelace term prevX·y − prevY·x (times the coefficient squared, divided
                // by 100) to the running sums kept in scale and dx; the closing term and the
                // halving come when the shape is closed.
                path.lineTo(x,y);
                item.setScale(item.getScale() + Math.hypot(x - prevX, y - prevY) * measCoe / 10);
                item.setDx(item.getDx() + measCoe * measCoe * (prevX * y - prevY * x) / 100);
                break;
            case STRAIGHT_LINE:
                path.reset();
                path.moveTo(startX, startY);
                path.lineTo(x, y);
                // Dividing by scale turns view pixels into image pixels, because onDraw draws the
                // image scaled by scale. Example: a 300 px line on screen with scale 1.5 spans 200
                // image pixels, and a coefficient of 0.2 then gives 40.0 mm.
                offsetX = ((startX - x)/scale);
                offsetY = ((startY - y)/scale);
                double length = Math.hypot(offsetX, offsetY)*measCoe;
                item.setScale(length);
                measureTexts[currentIndex] = String.format("  %.1fmm",   length);
                // The day count from the measure store drives both labels: 45 days prints as
                // 06w03d (45 / 7 = 6 weeks, 45 % 7 = 3 days).
                dayCount = ImageFragment.instance.measureStore.getDays((float) length);
                weekTexts[currentIndex] = String.format("%02dw%02dd", dayCount / 7, dayCount % 7);

                // thresholds is indexed by the current pageSize, so pageSize has to stay within
                // its eight entries.
                dateParts = dateCalculator.calculate(dayCount, thresholds[ImageFragment.instance.pageSize]);

                // The Chinese layout prints dateParts in the order 0, 1, 2 and the other layout
                // reverses it to 2, 1, 0. A zero day count shows a dash placeholder, and
                // String.format ignores the unused arguments.
                if(LocaleUtil.isChinese(MainActivity.instance.getApplicationContext())){
                    if(dayCount==0) {
                        dateTexts[currentIndex] = String.format("----/--/--", dateParts[0], dateParts[1], dateParts[2]);
                    }else {
                        dateTexts[currentIndex] = String.format("%d/%02d/%02d", dateParts[0], dateParts[1], dateParts[2]);
                    }
                }else{
                    if(dayCount==0) {
                        dateTexts[currentIndex] = String.format("--/--/----", dateParts[0], dateParts[1], dateParts[2]);
                    }else {
                        dateTexts[currentIndex] = String.format("%02d/%02d/%d", dateParts[2], dateParts[1], dateParts[0]);
                    }
                }


                break;
            case CIRCLE:
                path.reset();
                // Circle mode draws an ellipse in a local frame whose x axis runs from the start
                // to (x, y): its width is the distance dx between them and its half-height is the
                // value kept in the item's angle field, so the rectangle spans y from −angle to
                // +angle. onDraw translates to the start and rotates by zoom to place it.
                dx = Math.hypot(startX - x, startY - y);
                dy = Math.abs(startY - y);
                int top = (int) (0 - measures.get(currentIndex).getAngle());
                int right = (int) dx;
                int bottom = (int) measures.get(currentIndex).getAngle();
                // asin(dy / dx) gives the line's tilt from 0 to 90 degrees; the quadrant checks
                // below turn it into a full 0–360 direction, clockwise on screen because y grows
                // downwards. Example: an end 100 px left of and 100 px above the start gives 45,
                // then 180 + 45 = 225.
                measures.get(currentIndex).setZoom(Math.toDegrees(Math.asin(dy / dx)));

                if(startX>x){
                    if(startY>y){
                        measures.get(currentIndex).setZoom(180 + measures.get(currentIndex).getZoom());
                    }else{
                        measures.get(currentIndex).setZoom(180 - measures.get(currentIndex).getZoom());
                    }
                }else{
                    if(startY>y){
                        measures.get(currentIndex).setZoom(360 - measures.get(currentIndex).getZoom());
                    }
                }

                rectF = new RectF(new Rect(0, top, right, bottom));
                path.addArc(rectF, 0,  360);

                double a = bottom;
                double b = dx / 2.0d;
                // Perimeter approximation with semi-axes a (the half-height) and b (half the
                // distance): 2π times the smaller one plus 4 times their difference, which is
                // exactly 2πa for a true circle. Example: a = 80, b = 50 gives 2π·50 + 4·30 ≈
                // 434.2, times the coefficient, then divided by 10 as for lines.
                double perimeter = (a > b)? ( 2 * Math.PI * b + 4 * (a - b) ) * measCoe : ( 2 * Math.PI * a + 4 * (b - a) ) * measCoe ;
                measures.get(currentIndex).setScale( perimeter / 10);
                // Ellipse area π·a·b times the coefficient squared and divided by 100; with b = dx
                // / 2 this is written as π·a·dx / 200.
                measures.get(currentIndex).setDx(measCoe * measCoe * Math.PI * a * dx / 200);
                // The handle (pivot) is the local point (b, −a), the ellipse's vertex beside the
                // middle of the start-to-end line, turned by zoom: its polar angle atan(a / b) is
                // reduced by the rotation, and y is negated for screen coordinates.
                dx = Math.hypot(b, a);
                double angle = Math.atan(a / b) - Math.toRadians(measures.get(currentIndex).getZoom());
                measures.get(currentIndex).setPivotX(startX + ((float)(dx * Math.cos(angle))));
                measures.get(currentIndex).setPivotY(startY - ((float)(dx * Math.sin(angle))));
                break;
            default:
                break;
        }
    }

    /**
     * Drawn measures in creation order; currentIndex points at the one being edited. setMode keeps
     * at most four, and each item's position also selects its icons and text slots.
     */
    private List<DrawItem> measures = new ArrayList<DrawItem>();
    /**
     * Only the first four kinds get handling in this view; the switches here skip the M_ kinds or
     * send them to their default branch.
     */
    public enum ShapeType {
        STRAIGHT_LINE,CIRCLE,IRREGULAR,POINT2POINT,M_Slope, M_Heartrate, M_Period
    }

    public double getMeasCoe() {
        return measureCoefficient;
    }

    /**
     * Set by setBM; while it is 0, every length, perimeter and area comes out as 0.
     */
    double measureCoefficient = 0 ;

    /**
     * Texts of the lean-mode panel: the first line's length, the second line's length and the
     * computed lean value.
     */
    String rangeText = "----mm";
    String lengthText = "----mm";
    String leanText = "----";
    // One entry for each of the up to 4 measures that setMode keeps.
    String[] measureTexts = {"----mm", "----mm", "----mm", "----mm"};
    /**
     * Week/day and date labels per measure slot, filled for straight lines only; they show dashes
     * until a line is measured.
     */
    String[] weekTexts = {"--w--d","--w--d","--w--d","--w--d" };
    String[] dateTexts = {"----/--/--","----/--/--","----/--/--","----/--/--"};
    /**
     * Labels of the last straight line updated through moveHandle, held statically so the getters
     * below work without a view instance.
     */
    static String curWeek = "--w--d";
    static String curEDC =  "----/--/--";

    public static String getCurEDC() {
        return curEDC;
    }


    public static String getCurWeek() {
        return curWeek;
    }

    /**
     * Recomputes the current item's perimeter after its half-height changed, using the same
     * approximation as updateMeasure, with b as half the start-to-end distance from the stored
     * points. Call it after setAngle, as onScroll does.
     */
    public void updatePerimeter(){
        DrawItem item = measures.get(currentIndex);
        double  a = item.getAngle();
        double measCoe = getMeasCoe();
        double b = Math.hypot(item.getLeft() - item.getCenterX(), item.getTop() - item.getCenterY()) / 2.0d;
        double perimeter = (a > b)? ( 2 * Math.PI * b + 4 * (a - b) ) * measCoe : ( 2 * Math.PI * a + 4 * (b - a) ) * measCoe ;
        item.setScale( perimeter / 10);
    }

    /**
     * Recomputes the ellipse area π·a·(dx/2) from the stored points and half-height, times the
     * coefficient squared over 100.
     */
    public void updateArea(){
        DrawItem item = measures.get(currentIndex);
        double  a = item.getAngle();
        double measCoe = getMeasCoe();

        double dx=Math.hypot(item.getLeft()-item.getCenterX(),item.getTop()-item.getCenterY());
        item.setDx(measCoe * measCoe * Math.PI * a * dx / 200);
    }

    /**
     * Rebuilds the ellipse path, zoom and handle of the current item from the given start (left,
     * top) and end (right, bottom), mirroring the CIRCLE branch of updateMeasure; perimeter and
     * area are left to updatePerimeter and updateArea.
     */
    public void updateArc(float left, float top, float right, float bottom) {

        RectF rectF = null;
        DrawItem item = measures.get(currentIndex);
        Path path = item.getPath();
        path.reset();

        double dx = Math.hypot(left - right, top - bottom);
        double dy = Math.abs(top - bottom);
        // The half-height kept in the angle field sets the rectangle's vertical extent; the int
        // casts drop any fraction of a pixel.
        int top2 = (int) (0 - item.getAngle());
        int right2 = (int) dx;
        int bottom2 = (int) item.getAngle();
        item.setZoom(Math.toDegrees(Math.asin(dy / dx)));

        if (left > right) {
            if (top > bottom) {
                item.setZoom(180 + item.getZoom());
            } else {
                item.setZoom(180 - item.getZoom());
            }
        } else {
            if (top > bottom) {
                item.setZoom(360 - item.getZoom());
            }
        }
        rectF = new RectF(new Rect(0, top2, right2, bottom2));
        path.addArc(rectF, 0, 360);

        double centerX = dx / 2.0d;
        double centerY = bottom2;
        double radius = Math.hypot(centerX, centerY);
        double angle = Math.atan(centerY / centerX) - Math.toRadians(measures.get(currentIndex).getZoom());

        item.setPivotX(left + (float) (Math.cos(angle) * radius));
        item.setPivotY(top - (float) (Math.sin(angle) * radius));
    }

    /**
     * True once the last allowed measure (index maxCount − 1 = 2 or later) is in progress and
     * selected, which happens on its first touch.
     */
    public boolean getMeasBeg() {
        return currentIndex >= maxCount - 1 && measures.get(currentIndex).isSelected();
    }

    /**
     * True once that last allowed measure has been locked by a confirm.
     */
    public boolean getMeasEnd() {
        return currentIndex >= maxCount - 1 && measures.get(currentIndex).isLocked();
    }

    /**
     * Moves the current measure's end point one pixel per call (code 1 up, 2 down, 3 left, 4
     * right) or confirms it with code 5; in lean mode the code goes to adjustHandle instead. A
     * locked or missing measure ignores the call.
     */
    public void moveHandle(int code) {
        if (ImageFragment.instance.isLeanSwine) {
            adjustHandle(code);
            return;
        }

        DrawItem item;

        if (measures == null || measures.size() == 0){
            return;
        }

        item = measures.get(currentIndex);
        if(item.isLocked()) {
            return;
        }

        // The old end point is kept so that freehand mode can add the segment from it further
        // down.
        this.prevX = item.getCenterX();
        this.prevY = item.getCenterY();

        switch (code){
            case 1:
                item.setCenterY(item.getCenterY() - 1);
                break;
            case 2:
                item.setCenterY(item.getCenterY() + 1);
                break;
            case 3:
                item.setCenterX(item.getCenterX() - 1);
                break;
            case 4:
                item.setCenterX(item.getCenterX() + 1);
                break;
            // Confirm: switch the icons to white, lock the item and, if it sits at index 0 or 1,
            // open a new straight line. Freehand and point-to-point shapes are then closed and
            // their sums finished.
            case 5:
                item.setThumbnail(whiteIcons[currentIndex]);
                if(item.getMode() == ShapeType.CIRCLE) {
                    item.setIconBitmap(whiteIcons[currentIndex]);
                    dragging = false;
                }
                item.setSelected(false);
                item.setLocked(true);
                if(currentIndex < maxCount - 1){
                    // setMode leaves this item alone because it is already locked, and it moves
                    // currentIndex to the new item.
                    setMode(ShapeType.STRAIGHT_LINE);
                }

                // Closing adds the last edge back to the start, both its length and its shoelace
                // term, after which the absolute sum is halved to give the area.
                if(item.getMode() == ShapeType.IRREGULAR){
                    item.getPath().close();
                    double measCoe = getMeasCoe();
                    item.setScale( item.getScale() + Math.hypot(item.getLeft() - item.getCenterX(), item.getTop() - item.getCenterY()) * measCoe / 10);
                    item.setDx(Math.abs(measCoe * measCoe *  (item.getCenterX() * item.getTop() - item.getCenterY() * item.getLeft())  / 100 + item.getDx()) / 2);
                }else if(item.getMode() == ShapeType.POINT2POINT){

                    // item, not measures.get(currentIndex): setMode above may have moved
                    // currentIndex to the new empty measure.
                    int cnt = item.getLayer();

                    // The outline starts at the first anchor, which equals the item's left/top
                    // because onTouchEvent stores both from the same first press.
                    item.getPath().moveTo(item.getLeft(), item.getTop());

                    // Sized for 32 anchors, the count at which onTouchEvent confirms
                    // automatically; each anchor gets two control points.
                    float[] anchorPointsX = new float[32];
                    float[] anchorPointsY = new float[32];
                    float[] controlCenterPointsX = new float[32];
                    float[] controlCenterPointsY = new float[32];
                    float[] controlPointsX = new float[64];
                    float[] controlPointsY = new float[64];
                    float[] cubicXPoints = new float[4];
                    float[] cubicYPoints = new float[4];
                    float x0, y0, x1, y1;
                    // Each control point keeps 60 % of its distance from its anchor, which sets
                    // how rounded the corners are.
                    float ratio = 0.6f;
                    double area = 0;

                    for (int idx = 0; idx < cnt; idx++) {
                        anchorPointsX[idx] = item.getPointX(idx);
                        anchorPointsY[idx] = item.getPointY(idx);
                    }

                    // Midpoints between each anchor and the next one
                    for (int i = 0; i < cnt; i++) {
                        controlCenterPointsX[i] = (anchorPointsX[i] + anchorPointsX[(i + 1) % cnt]) / 2;
                        controlCenterPointsY[i] = (anchorPointsY[i] + anchorPointsY[(i + 1) % cnt]) / 2;
                    }

                    // Two control points per anchor, pulled towards the anchor by ratio
                    for (int i = 0; i < cnt; i++) {
                        // For anchor i, the segment between the midpoints on either side is
                        // shifted by x0/y0 so that its middle lands on the anchor, and its ends
                        // become incoming control 2i and outgoing control 2i + 1. Example: anchors
                        // (0,0), (100,0), (100,100): for the middle anchor the midpoints are
                        // (50,0) and (100,50), their middle is (75,25) and the shift (25,−25), so
                        // the ends (75,−25) and (125,25) are pulled to (85,−15) and (115,15).
                        int prev = (i + cnt - 1) % cnt;
                        x0 = (anchorPointsX[i] - (controlCenterPointsX[i] + controlCenterPointsX[prev]) / 2);
                        y0 = (anchorPointsY[i] - (controlCenterPointsY[i] + controlCenterPointsY[prev]) / 2);
                        controlPointsX[2 * i] = (controlCenterPointsX[prev] + x0);
                        controlPointsY[2 * i] = (controlCenterPointsY[prev] + y0);
                        controlPointsX[2 * i] = (anchorPointsX[i] + (controlPointsX[2 * i] - anchorPointsX[i]) * ratio);
                        controlPointsY[2 * i] = (anchorPointsY[i] + (controlPointsY[2 * i] - anchorPointsY[i]) * ratio);

                        int next = (2 * i + 1) % (2 * cnt);
                        controlPointsX[next] = (controlCenterPointsX[i] + x0);
                        controlPointsY[next] = (controlCenterPointsY[i] + y0);
                        controlPointsX[next] = (anchorPointsX[i] + (controlPointsX[next] - anchorPointsX[i]) * ratio);
                        controlPointsY[next] = (anchorPointsY[i] + (controlPointsY[next] - anchorPointsY[i]) * ratio);
                    }

                    // Segment idx runs from anchor idx through its outgoing control (2·idx + 1)
                    // and the next anchor's incoming control (2·idx + 2, wrapping) to anchor idx +
                    // 1; the last segment wraps to anchor 0 and closes the outline.
                    for (int idx = 0; idx < cnt; idx++) {
                        cubicXPoints[0] = anchorPointsX[idx];
                        cubicYPoints[0] = anchorPointsY[idx];
                        cubicXPoints[1] = controlPointsX[2 * idx + 1];
                        cubicYPoints[1] = controlPointsY[2 * idx + 1];
                        cubicXPoints[2] = controlPointsX[(2 * idx + 2) % (2 * cnt)];
                        cubicYPoints[2] = controlPointsY[(2 * idx + 2) % (2 * cnt)];
                        cubicXPoints[3]= anchorPointsX[(idx + 1) % cnt];
                        cubicYPoints[3] = anchorPointsY[(idx + 1) % cnt];

                        x0 = anchorPointsX[idx];
                        y0 = anchorPointsY[idx];

                        // t goes from 100 to 0 in steps of 5, so the 21 samples walk from
                        // cubicXPoints[0] to cubicXPoints[3]; the first sample equals the
                        // segment's start and adds nothing. Each sample adds its chord to the
                        // length and a shoelace term to the area.
                        for (int idx2 = 100; idx2 >= 0; idx2 -= 5) {
                            x1 = bezierX(idx2, cubicXPoints);
                            y1 = bezierY(idx2, cubicYPoints);

                            item.getPath().lineTo(x1, y1);
                            double measCoe = getMeasCoe();
                            item.setScale(item.getScale() + Math.hypot(x1 - x0, y1 - y0) * measCoe / 10);
                            // The shoelace term here is y0·x1 − x0·y1, the opposite sign to the
                            // IRREGULAR branch, so the running sum's sign depends on the mode;
                            // the area stored at the end is |sum| / 2.
                            area = item.getDx() + measCoe * measCoe * (y0 * x1 - x0 * y1) / 100;
                            item.setDx(area);

                            x0 = x1;
                            y0 = y1;
                        }
                    }
                    // area holds the last running sum, which already includes every earlier term
                    // through item.getDx(), so half its absolute value is the enclosed area.
                    item.setDx(Math.abs(area / 2));
                }

                break;
        }

        // This second pass rebuilds the shape for the end point now stored in the item, so the
        // nudges of codes 1–4 become visible; after a confirm the item is locked, which skips the
        // freehand step.
        Path path = item.getPath();
        double dx;
        double dy;
        float centerX = item.getLeft();
        float centerY = item.getTop();
        float endX = item.getCenterX();
        float endY = item.getCenterY();

        double measCoe = getMeasCoe();
        // The measure's own slot and item: after a confirm, setMode has already moved
        // currentIndex on to the new empty measure.
        int slot = measures.indexOf(item);

        switch (item.getMode()) {
            case IRREGULAR:
                if(!item.isLocked()) {
                    path.lineTo(item.getCenterX(), item.getCenterY());
                    item.setScale( item.getScale() + Math.hypot(item.getCenterX() - prevX, item.getCenterY() - prevY) * measCoe / 10);
                    item.setDx(item.getDx() + measCoe * measCoe *  (prevX * item.getCenterY() - prevY * item.getCenterX())  / 100);
                }
                break;
            // Same length and labels as updateMeasure, but written to the item's own slot and
            // copied into curWeek and curEDC.
            case STRAIGHT_LINE:
                path.reset();
                path.moveTo(centerX,centerY);
                path.lineTo(item.getCenterX(), item.getCenterY());
                offsetX = ((item.getLeft() - item.getCenterX())/scale);
                offsetY = ((item.getTop() - item.getCenterY())/scale);
                double length = Math.hypot(offsetX, offsetY)*measCoe;
                item.setScale(length);
                measureTexts[slot] = String.format("  %.1fmm",   length);
                dayCount = ImageFragment.instance.measureStore.getDays((float) length);
                weekTexts[slot] = String.format("%02dw%02dd", dayCount / 7, dayCount % 7);
                curWeek = weekTexts[slot];

                dateParts = dateCalculator.calculate(dayCount, thresholds[ImageFragment.instance.pageSize]);

                if(LocaleUtil.isChinese(MainActivity.instance.getApplicationContext())) {
                    if (dayCount == 0) {
                        dateTexts[slot] = String.format("----/--/--", dateParts[0], dateParts[1], dateParts[2]);
                    } else {
                        dateTexts[slot] = String.format("%d/%02d/%02d", dateParts[0], dateParts[1], dateParts[2]);
                    }
                }else{
                    if(dayCount==0) {
                        dateTexts[slot] = String.format("--/--/----", dateParts[0], dateParts[1], dateParts[2]);
                    }else {
                        dateTexts[slot] = String.format("%02d/%02d/%d", dateParts[2], dateParts[1], dateParts[0]);
                    }
                }
                curEDC =  dateTexts[slot];

                break;
            // Same ellipse, area and handle calculation as updateMeasure, taking the end from the
            // item's stored end point.
            case CIRCLE:

                path.reset();

                dx = Math.hypot(centerX - endX, centerY - endY);
                dy = Math.abs(centerY - endY);
                int top = (int) (0 - item.getAngle());
                int right = (int) dx;
                int bottom = (int) item.getAngle();
                item.setZoom(Math.toDegrees(Math.asin(dy / dx)));

               if (item.getLeft() > item.getCenterX()) {
                    if (item.getTop() > item.getCenterY()) {
                        item.setZoom(180 + item.getZoom());
                    } else {
                        item.setZoom(180 - item.getZoom());
                    }
                } else {
                    if (item.getTop() > item.getCenterY()) {
                        item.setZoom(360 - item.getZoom());
                    }
                }

                Rect rect = new Rect(0, top, right, bottom);

                path.addArc(new RectF(rect), 0,  360);


                double a = bottom;
                double b = dx / 2.0d;
                double perimeter = (a > b)? ( 2 * Math.PI * b + 4 * (a - b) ) * measCoe : ( 2 * Math.PI * a + 4 * (b - a) ) * measCoe ;
                item.setScale( perimeter / 10);
                item.setDx(measCoe * measCoe * Math.PI * a * dx / 200);
                dx = Math.hypot(b, a);
                double angle = Math.atan(a / b) - Math.toRadians(item.getZoom());
                item.setPivotX(item.getLeft() + ((float) (dx * Math.cos(angle))));
                item.setPivotY(item.getTop() - ((float) (dx * Math.sin(angle))));
                break;
            default:
                break;
        }

        item.getMode();
        invalidate();
    }

    /**
     * Appends a new DrawItem of the given kind and makes it current, dropping the oldest once four
     * exist. Unlocked freehand and point-to-point items are closed and locked, unlocked circles
     * are locked, and straight lines are left as they are.
     */
    public void setMode(ShapeType mode){
        if (measures == null || measures.size() == 0) {
            measures = new ArrayList<DrawItem>();
        }
        DrawItem item = new DrawItem();
        item.setMode(mode);
        // Dropping index 0 shifts every later item down, so the icons and measureTexts below are
        // reassigned by the new positions.
        if(measures.size() == 4){
            measures.remove(0);
        }
        measures.add(item);
        int idx = 0;
        dragging = false;
        for(DrawItem drawItem : measures){
            if(idx <= 3){
                // A null path marks the item just created; the others are finished below.
                if(drawItem.getPath() == null) {
                    drawItem.setPath(new Path());
                } else {
                    switch (drawItem.getMode()) {
                        case IRREGULAR:
                            if (!drawItem.isLocked()) {
                                drawItem.getPath().close();
                                drawItem.setLocked(true);

                                // Close with the edge back to the start, add its length and
                                // shoelace term, then keep |sum| / 2 as the area, as moveHandle(5)
                                // does.
                                double measCoe = getMeasCoe();
                                drawItem.setScale(drawItem.getScale() + Math.hypot(drawItem.getLeft() - drawItem.getCenterX(), drawItem.getTop() - drawItem.getCenterY()) * measCoe / 10);
                                drawItem.setDx(drawItem.getDx() + measCoe * measCoe * (drawItem.getCenterX() * drawItem.getTop() - drawItem.getCenterY() * drawItem.getLeft()) / 100);
                                drawItem.setDx(Math.abs(drawItem.getDx()) / 2);
                            }
                            break;
                        case CIRCLE:
                            if (!drawItem.isLocked()) {
                                drawItem.setLocked(true);
                            }
                            break;
                        case POINT2POINT:
                            if (!drawItem.isLocked()) {
                                drawItem.getPath().close();
                                drawItem.setLocked(true);
                                // Point-to-point sums closed here get only the edge from the end
                                // point back to the start, not the smooth outline that
                                // moveHandle(5) builds.
                                double measCoe = getMeasCoe();
                                drawItem.setScale(drawItem.getScale() + Math.hypot(drawItem.getLeft() - drawItem.getCenterX(), drawItem.getTop() - drawItem.getCenterY()) * measCoe / 10);
                                drawItem.setDx(drawItem.getDx() + measCoe * measCoe * (drawItem.getCenterX() * drawItem.getTop() - drawItem.getCenterY() * drawItem.getLeft()) / 100);
                                drawItem.setDx(Math.abs(drawItem.getDx()) / 2);
                            }
                            break;
                        case STRAIGHT_LINE:
                            break;
                    }

                }
                if(drawItem.getPaint() == null) {
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(Color.WHITE);
                    paint.setAntiAlias(true);
                    drawItem.setPaint(paint);
                }
                // Icons follow the list position: the start icon is white, and the end icon is
                // green while the item has no thumbnail yet and white once it has one.
                drawItem.setBitmap(whiteIcons[idx]);
                drawItem.setThumbnail(drawItem.getThumbnail() != null ? whiteIcons[idx] : greenIcons[idx]);
                if(drawItem.getMode() == ShapeType.CIRCLE) {
                    drawItem.setIconBitmap(whiteIcons[idx]);
                }
                // Rebuild the length text from scale with one decimal, e.g. 12.345 gives "
                // 12.3mm"; for circles and freehand shapes scale holds the perimeter.
                measureTexts[idx] = "%.1fmm";
                measureTexts[idx] = String.format("  " + measureTexts[idx], drawItem.getScale());
                idx ++;


            }else {
                break;
            }
        }
        // The new item is always last, so it becomes current.
        currentIndex = measures.size() - 1;

        invalidate();
    }

    /**
     * File the image came from; saveScreenshot derives its output name from it.
     */
    String bitmapPath;
    public Context context;
    /**
     * Feeds onScroll, which only resizes a circle by its handle.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * At most this many measures are made with the pad. The text arrays hold one entry more, as
     * setMode keeps up to 4.
     */
    private int maxCount = 3;
    /**
     * End point before the latest move; freehand mode adds the segment from here.
     */
    private float prevX;
    private float prevY;
    /**
     * Circle handle position at the last ACTION_DOWN; onScroll resizes only on drags that began
     * within 25 px of it.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Last offset in image pixels, set during the length calculations.
     */
    float offsetX;
    float offsetY;
    /**
     * Index in measures of the item being edited.
     */
    private int currentIndex = 0;
    /**
     * Dashes of 10 px with 10 px gaps, used for lines, circles and the lean-mode lines.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{10,10},1);
    /**
     * These initialisers run after View's constructor, so getResources() works here and the icons
     * exist before init calls setMode. Icons are picked by measure position, index 0 to 3.
     */
    private Bitmap whiteIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_1);
    private Bitmap whiteIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_2);
    private Bitmap whiteIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_3);
    private Bitmap whiteIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_4);
    private Bitmap[] whiteIcons = {whiteIcon1, whiteIcon2, whiteIcon3, whiteIcon4};
    private Bitmap greenIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_green_1);
    private Bitmap greenIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_green_2);
    private Bitmap greenIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_green_3);
    private Bitmap greenIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_green_4);
    private Bitmap[] greenIcons = {greenIcon1, greenIcon2, greenIcon3, greenIcon4};

    /**
     * Image set by setBM; onDraw reads its size, so it must be set before the first draw.
     */
    Bitmap bitmap;
    /**
     * Image-to-view scale chosen in onDraw; screen distances are divided by it.
     */
    float scale = 1.0f;
    /**
     * Lean-mode line end points in view pixels; 0 means not set yet.
     */
    private float startY, startX, endX, endY;
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    private Bitmap bodyMarkBitmap;
    /**
     * True while a circle's handle is grabbed; end-point moves are then held back.
     */
    private boolean dragging = false;
    /**
     * Anchors placed in the current point-to-point shape, which is also the slot the next anchor
     * fills.
     */
    private int pointCount = 0;
    private int dayCount;
    /**
     * Values passed to dateCalculator, one per pageSize value 0 to 7.
     */
    private int[] thresholds = {280, 340, 145, 65, 61, 150, 330, 114};
    /**
     * Three parts returned by dateCalculator for the latest day count.
     */
    private int[] dateParts =new int[3];
    private DateCalculator dateCalculator = new DateCalculator();

    /**
     * Length of the first lean-mode line, reused when the second one is measured.
     */
    private double lastLength;

    /**
     * The only constructor takes attributes, as used when inflating from a layout;
     * ImageFragment.instance must already exist because init reads it.
     */
    public ScaleView(Context context,
                     AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }

    /**
     * Resets the lean-mode points and either opens the first straight-line measure or, in lean
     * mode, starts on the first lean line.
     */
    public void init(Context context) {
        this.context = context;
        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
        startX = 0;
        startY = 0;
        endX = 0;
        endY = 0;
        if(!ImageFragment.instance.isLeanSwine) {
            setMode(ShapeType.STRAIGHT_LINE);
        }else{
            ImageFragment.instance.selectedItem=0;
        }
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's constraints: height is the screen height and width 1.34 times it,
        // e.g. 1080 gives 1447 after truncation.
        setMeasuredDimension((int)(ScreenUtil.getScreenHeight(getContext()) * 1.34), ScreenUtil.getScreenHeight(getContext()));
    }
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        canvas.drawRect(getLeft(), getTop(), getRight(), getBottom(), paint);

        canvas.save();
        // Fit the image to the view height; if that would make it wider than the view, draw it
        // unscaled instead. Example: a 1024 × 768 image in a 1447 × 1080 view gives 1080 / 768 =
        // 1.40625, and 1024 × 1.40625 = 1440 fits.
        scale  = (float) getHeight() / (float) bitmap.getHeight();
        if(scale * (float) bitmap.getWidth() > getWidth()) {
            scale  =  1.0f;
        }
        canvas.scale(scale, scale, 0, 0);

        canvas.drawBitmap(bitmap, getLeft(), getTop(), paint);

        if(bodyMarkBitmap != null) {
            srcRect.set(0, 0, bodyMarkBitmap.getWidth(), bodyMarkBitmap.getHeight());
            // The body mark goes in a 100 × 100 box 140–240 px from the image's right edge and
            // 10–110 px from its bottom, in image pixels, so it scales with the image.
            dstRect.set(bitmap.getWidth() - 240, bitmap.getHeight() - 110, bitmap.getWidth() - 140, bitmap.getHeight() - 10);
            canvas.drawBitmap(bodyMarkBitmap, srcRect, dstRect, paint);
        }
        //加上体况图

        canvas.restore();

        paint.setColor(Color.WHITE);

        // Measure data from MainActivity supplies the factor for the lean formula.
        ItemData itemData=MainActivity.instance.getMeasureData();

        // Lean mode: with selectedItem 0 the first line is drawn and measured into rangeText and
        // lastLength; otherwise the second line goes to lengthText and the lean value is computed.
        if(ImageFragment.instance.isLeanSwine) {

            double measCoe = getMeasCoe();
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setPathEffect(dashEffect);
            if(ImageFragment.instance.selectedItem==0) {
                if (startX != 0) {
                    canvas.drawBitmap(whiteIcons[1], startX - whiteIcons[0].getWidth() / 2, startY - whiteIcons[1].getHeight() / 2, paint);
                }
                if (endX != 0) {
                    canvas.drawBitmap(greenIcons[1], endX - greenIcons[1].getWidth() / 2, endY - greenIcons[1].getHeight() / 2, paint);
                    Path path = new Path();
                    path.moveTo(startX, startY);
                    path.lineTo(endX, endY);
                    canvas.drawPath(path, paint);
                    offsetX = ((endX - startX) / scale);
                    offsetY = ((endY - startY) / scale);
                    lastLength=Math.hypot(offsetX, offsetY) * measCoe;
                    rangeText = String.format("  %.1fmm", lastLength);

                }
            }else{

                if (startX != 0) {
                    canvas.drawBitmap(whiteIcons[1], startX - whiteIcons[0].getWidth() / 2, startY - whiteIcons[1].getHeight() / 2, paint);
                }
                if (endX != 0) {

                    canvas.drawBitmap(greenIcons[1], endX - greenIcons[1].getWidth() / 2, endY - greenIcons[1].getHeight() / 2, paint);
                    Path path = new Path();
                    path.moveTo(startX, startY);
                    path.lineTo(endX, endY);
                    canvas.drawPath(path, paint);
                    offsetX = ((endX - startX) / scale);
                    offsetY = ((endY - startY) / scale);
                    double length=Math.hypot(offsetX, offsetY) * measCoe;
                    lengthText = String.format("  %.1fmm", length);

                    // The item text must hold a whole number, or Integer.parseInt throws
                    // NumberFormatException.
                    ImageFragment.instance.scaleFactor =Integer.parseInt(itemData.getText());


                    double leanLength=length;
                    double rangeLength=lastLength;
                    double factor= ImageFragment.instance.scaleFactor;
                    // lean = 37 − 0.092·factor + 0.643·first length + 0.286·second length.
                    // Example: factor 100, first 20.0 and second 10.0 give 37 − 9.2 + 12.86 + 2.86
                    // = 43.52, shown as "  43.5".
                    double lean=(37-(0.092*factor)+(0.643*rangeLength)+(0.286*leanLength));
                    leanText = String.format("  %.1f",lean);

                }
            }
        }

        // Draws each measure: a start icon where left and top are both non-zero (so a point on the
        // 0 line counts as unset), the end icon or the point-to-point dots, the circle handle,
        // then the path.
        for(DrawItem drawItem : measures){
            float centerX = 0;
            float centerY = 0;
            float pointMiddleX = 0;
            float pointMiddleY = 0;
            float hintX = 0;
            float hintY = 0;
            centerX = drawItem.getLeft();
            centerY = drawItem.getTop();
            pointMiddleX = drawItem.getCenterX();
            pointMiddleY = drawItem.getCenterY();
            hintX = drawItem.getPivotX();
            hintY = drawItem.getPivotY();
            Bitmap bitmap = drawItem.getBitmap();
            Bitmap thumbnail = drawItem.getThumbnail();
            Bitmap iconBitmap = drawItem.getIconBitmap();
            Paint circlePaint = drawItem.getPaint();
            if(centerX !=  0 && centerY != 0) {
                canvas.drawBitmap(bitmap, centerX - bitmap.getWidth() / 2, centerY - bitmap.getHeight() / 2, circlePaint);
            }

            if(drawItem.getMode() == ShapeType.POINT2POINT) {
                // Dots for anchors 1 to layer − 1; anchor 0 sits under the start icon.
                int layer = drawItem.getLayer();
                while (layer > 1) {
                    layer --;
                    canvas.drawPoint(drawItem.getPointX(layer), drawItem.getPointY(layer), circlePaint);
                }
            } else if(pointMiddleX != 0 && pointMiddleY != 0){
                canvas.drawBitmap(thumbnail, pointMiddleX - thumbnail.getWidth() / 2, pointMiddleY - thumbnail.getHeight() / 2, circlePaint);
            }

            if(drawItem.getMode() == ShapeType.CIRCLE && hintX != 0 && hintY != 0){
                canvas.drawBitmap(iconBitmap, hintX - iconBitmap.getWidth() / 2, hintY - iconBitmap.getHeight() / 2, circlePaint);
            }

            switch (drawItem.getMode()){
                case CIRCLE:
                    canvas.save();
                    // The ellipse path is built around the origin, so here it is moved to the
                    // start point and turned by zoom degrees.
                    canvas.translate(centerX, centerY);
                    canvas.rotate((float) drawItem.getZoom());
                    drawItem.getPaint().setPathEffect(dashEffect);

                    canvas.drawPath(drawItem.getPath(), circlePaint);
                    canvas.restore();
                    break;
                case IRREGULAR:
                case POINT2POINT:
                    canvas.drawPath(drawItem.getPath(), circlePaint);
                    break;
                case STRAIGHT_LINE:
                    circlePaint.setPathEffect(dashEffect);
                    canvas.drawPath(drawItem.getPath(), circlePaint);
                    break;
            }
        }

        // Text panel at 40 px, with rows 60 px apart starting a sixth of the way down the view.
        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);

        canvas.save();
        paint.setTextSize(40);

        // Lean texts show in lean mode and also while pendingRefresh is set after leaving it.
        if(ImageFragment.instance.isLeanSwine||ImageFragment.instance.pendingRefresh) {
            canvas.drawText(ImageFragment.instance.measureResult,  20, getHeight() / 6f, paint);
            canvas.drawText(rangeText, 20, getHeight() / 6f + 60, paint);
            canvas.drawText(lengthText, 20, getHeight() / 6f + 120, paint);
            canvas.drawText(MainActivity.instance.getString(R.string.str_LEAN)+":", 20, getHeight() / 6f + 180, paint);
            canvas.drawText(leanText, 20, getHeight() / 6f + 240, paint);
        }
        else {

            // One block of three rows per measure: the first shows whenever it exists, the second
            // and third once selected or locked, each 180 px lower; a fourth measure gets no text.
            if (measures.size() > 0) {
                if(!measures.get(0).isLocked()) {
                    canvas.drawText(ImageFragment.instance.measureResult + "  " + measureTexts[0], 20, getHeight() / 6f, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_GY)+": " + weekTexts[0], 20, getHeight() / 6f + 60, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_EDA)+": " +dateTexts[0], 20, getHeight() / 6f + 120, paint);
                }
                else {
                    canvas.drawText(ImageFragment.instance.measureResult + "  " + measureTexts[0], 20, getHeight() / 6f, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_GY)+": " + weekTexts[0], 20, getHeight() / 6f + 60, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_EDA)+": " +dateTexts[0], 20, getHeight() / 6f + 120, paint);
                }
            }
            if (measures.size() > 1) {
                if (measures.get(1).isSelected()) {
                    canvas.drawText(ImageFragment.instance.measureResult + "  " + measureTexts[1], 20, getHeight() / 6f + 180, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_GY)+": " + weekTexts[1], 20, getHeight() / 6f + 240, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_EDA)+": " + dateTexts[1], 20, getHeight() / 6f + 300, paint);
                }
                if (measures.get(1).isLocked()) {
                    canvas.drawText(ImageFragment.instance.measureResult + "  " + measureTexts[1], 20, getHeight() / 6f + 180, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_GY)+": " + weekTexts[1], 20, getHeight() / 6f + 240, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_EDA)+": " + dateTexts[1], 20, getHeight() / 6f + 300, paint);
                }
            }
            if (measures.size() > 2) {
                if (measures.get(2).isSelected()) {
                    canvas.drawText(ImageFragment.instance.measureResult + "  " + measureTexts[2], 20, getHeight() / 6f + 360, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_GY)+": " + weekTexts[2], 20, getHeight() / 6f + 420, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_EDA)+": " + dateTexts[2], 20, getHeight() / 6f + 480, paint);
                }
                if (measures.get(2).isLocked()) {
                    canvas.drawText(ImageFragment.instance.measureResult + "  " + measureTexts[2], 20, getHeight() / 6f + 360, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_GY)+": " + weekTexts[2], 20, getHeight() / 6f + 420, paint);
                    canvas.drawText(MainActivity.instance.getString(R.string.str_EDA)+": " + dateTexts[2], 20, getHeight() / 6f + 480, paint);
                }
            }
        }
        canvas.restore();
        canvas.save();
        canvas.restore();
    }
    /**
     * Lean-mode touch handling for one line: the first press sets the start, the second the end,
     * later presses within 25 px of the end move it, and presses within 25 px of the start turn
     * the line round. Moving the finger drags the end.
     */
    public void handleLineTouch(MotionEvent ev) {
        // getAction() is not masked, so pointer-down and pointer-up events of extra fingers carry
        // index bits, match no case and only redraw.
        int action = ev.getAction();
        // Capture touch event coordinates
        float x = ev.getX();
        float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // If no points have been selected yet, set the first point
                if (startY <= 0 && startX <= 0) {
                    startX = x;
                    startY = y;
                } else if (endY <= 0 && endX <= 0) {
                    // If the start point is set, set the end point
                    endY = y;
                    endX = x;
                } else if (endY != 0 && endX != 0) {
                    // If both start and end points are already selected, check distance to existing points

                    // If the touch is within 25px of the end point, update the end point
                    if (Math.abs(endX - x) < 25 && Math.abs(endY - y) < 25) {
                        endY = y;
                        endX = x;
                    }
                    // If the touch is within 25px of the start point, the old end becomes the start and the touch the new end
                    else if (Math.abs(startX - x) < 25 && Math.abs(startY - y) < 25) {
                        startX = endX;
                        startY = endY;
                        endY = y;
                        endX = x;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Update point coordinates if they have changed
                if (startX != x && startY != y) {
                    endY = y;
                    endX = x;
                }
        }

        invalidate();
    }
    /**
     * Edits the current measure; it returns early in lean mode, with no measures, when the current
     * one is locked, or while the tag layout is editable, and it consumes every event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (ImageFragment.instance.isLeanSwine) {
            // In lean swine mode the touch selects the two points of a line
            handleLineTouch(ev);
            return true; // Indicate that the touch event has been handled
        }

        if (measures == null || measures.size() == 0){
            return true;
        }
        if(measures.get(currentIndex).isLocked()) {
            return true;
        }
        if(BodyMarkPopup2.tagLayout.isEditable()) {
            return true;
        }
        int action = ev.getAction();
        float eventX = ev.getX();
        float eventY = ev.getY();
        // prevX/prevY become the current end, or the start if no end exists yet; that first touch
        // also marks the item selected.
        if (measures.get(currentIndex).getCenterX() != 0 && measures.get(currentIndex).getCenterY() != 0) {
            prevX = measures.get(currentIndex).getCenterX();
            prevY = measures.get(currentIndex).getCenterY();
        }else {
            prevX = measures.get(currentIndex).getLeft();
            prevY = measures.get(currentIndex).getTop();
            measures.get(currentIndex).setSelected(true);
        }
        // The gesture detector sees the event before the switch, so a circle resize in onScroll is
        // applied before this event moves anything.
        gestureDetector.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // First press of a new measure: it sets the start point and restarts the path;
                // circles begin with a half-height of 50 px and point-to-point shapes with their
                // first anchor.
                if ((measures.get(currentIndex).getLeft() == 0) && (measures.get(currentIndex).getTop() == 0)) {
                    measures.get(currentIndex).setLeft(eventX);
                    measures.get(currentIndex).setTop(eventY);
                    this.prevX = eventX;
                    this.prevY = eventY;
                    measures.get(currentIndex).getPath().reset();
                    measures.get(currentIndex).getPath().moveTo(
                            measures.get(currentIndex).getLeft(),
                            measures.get(currentIndex).getTop());
                    if(measures.get(currentIndex).getMode() == ShapeType.STRAIGHT_LINE) {
                        measureTexts[currentIndex] = "  0.0mm";
                    } else if(measures.get(currentIndex).getMode() == ShapeType.CIRCLE) {
                        measures.get(currentIndex).setAngle(50);
                    } else if(measures.get(currentIndex).getMode() == ShapeType.IRREGULAR) {

                    } else if(measures.get(currentIndex).getMode() == ShapeType.POINT2POINT) {
                        pointCount = 0;
                        measures.get(currentIndex).setPointX(pointCount, eventX);
                        measures.get(currentIndex).setPointY(pointCount, eventY);
                        pointCount ++;
                        measures.get(currentIndex).setLayer(pointCount);
                    }
                } else if (measures.get(currentIndex).getMode() == ShapeType.POINT2POINT) {

                    if(eventX != measures.get(currentIndex).getLeft()) {
                        measures.get(currentIndex).getTop();
                    }
                    // Later presses on a point-to-point shape only move the pen; the anchor is
                    // added on ACTION_UP.
                    updateMeasure(eventX, eventY);

                } else if (measures.get(currentIndex).getCenterY() != 0 && measures.get(currentIndex).getCenterX() != 0) {

                    // A press within 25 px of the end takes the end again and releases a grabbed
                    // circle handle.
                    if (Math.abs(measures.get(currentIndex).getCenterX() - eventX) < 25 &&
                            Math.abs(measures.get(currentIndex).getCenterY() - eventY) < 25) {
                        if(dragging) {
                            dragging = false;
                            measures.get(currentIndex).setThumbnail(greenIcons[currentIndex]);
                            measures.get(currentIndex).setIconBitmap(whiteIcons[currentIndex]);
                        }
                        updateMeasure(eventX, eventY);
                    } else if (Math.abs(measures.get(currentIndex).getLeft() - eventX) < 25 &&
                            Math.abs(measures.get(currentIndex).getTop() - eventY) < 25) {
                        if(measures.get(currentIndex).getMode() != ShapeType.IRREGULAR) {
                            if(dragging) {
                                dragging = false;
                                measures.get(currentIndex).setThumbnail(greenIcons[currentIndex]);
                                measures.get(currentIndex).setIconBitmap(whiteIcons[currentIndex]);
                            }
                            // A press near the start turns the shape round: the old end becomes
                            // the start, the touch becomes the new end, and the path is restarted.
                            // Freehand shapes instead just extend to the touch.
                            measures.get(currentIndex).setLeft(measures.get(currentIndex).getCenterX());
                            measures.get(currentIndex).setTop(measures.get(currentIndex).getCenterY());
                            measures.get(currentIndex).setCenterX(eventX);
                            measures.get(currentIndex).setCenterY(eventY);
                            measures.get(currentIndex).getPath().reset();
                            measures.get(currentIndex).getPath().moveTo(measures.get(currentIndex).getLeft(), measures.get(currentIndex).getTop());
                            updateMeasure(measures.get(currentIndex).getCenterX(), measures.get(currentIndex).getCenterY());
                        } else {
                            updateMeasure(eventX, eventY);
                        }

                    } else if (measures.get(currentIndex).getMode() == ShapeType.CIRCLE && Math.abs(measures.get(currentIndex).getPivotX() - eventX) < 25
                            && Math.abs(measures.get(currentIndex).getPivotY() - eventY) < 25) {
                        // A press within 25 px of a circle's handle grabs it, switching icons so
                        // the handle shows green; onScroll then resizes the circle.
                        dragging = true;
                        measures.get(currentIndex).setBitmap(whiteIcons[currentIndex]);
                        measures.get(currentIndex).setThumbnail(whiteIcons[currentIndex]);
                        measures.get(currentIndex).setIconBitmap(greenIcons[currentIndex]);
                    }
                }
                // Remember where the handle was when the press began, for the check in onScroll.
                anchorX = measures.get(currentIndex).getPivotX();
                anchorY = measures.get(currentIndex).getPivotY();
                break;
            case MotionEvent.ACTION_UP:
                // Point-to-point: each release adds an anchor unless it lands on the start's x or
                // y; at 32 anchors the shape is confirmed at once, since the arrays in moveHandle
                // hold 32.
                if (measures.get(currentIndex).getMode() == ShapeType.POINT2POINT) {
                    if(eventX != measures.get(currentIndex).getLeft() && eventY != measures.get(currentIndex).getTop()) {
                        measures.get(currentIndex).setPointX(pointCount, eventX);
                        measures.get(currentIndex).setPointY(pointCount, eventY);
                        pointCount ++;
                        measures.get(currentIndex).setLayer(pointCount);
                        if(pointCount >= 32) {
                            moveHandle(5);
                        }
                        updateMeasure(eventX, eventY);
                    }
                } else if (isInsideBounds(eventX, eventY) && eventX != measures.get(currentIndex).getLeft()
                        && eventY != measures.get(currentIndex).getTop() && !dragging) {
                    // Other shapes take the release point as the end when it is inside the
                    // margins, off the start's row and column, and no handle is grabbed.
                    measures.get(currentIndex).setCenterX(eventX);
                    measures.get(currentIndex).setCenterY(eventY);
                    updateMeasure(eventX, eventY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (measures.get(currentIndex).getMode() == ShapeType.POINT2POINT) {
                    // While the finger moves, the slot after the last anchor holds a preview
                    // point; layer is not raised, so it is not drawn as a dot and is overwritten
                    // by the next move or release.
                    measures.get(currentIndex).setPointX(pointCount, eventX);
                    measures.get(currentIndex).setPointY(pointCount, eventY);
                    if (eventX != measures.get(currentIndex).getLeft() && eventY != measures.get(currentIndex).getTop()) {
                        measures.get(currentIndex).setCenterX(eventX);
                        measures.get(currentIndex).setCenterY(eventY);
                    }
                    updateMeasure(eventX, eventY);
                } else if ((measures.get(currentIndex).getMode() != ShapeType.CIRCLE || !dragging) && isInsideBounds(eventX, eventY)) {
                    if (eventX != measures.get(currentIndex).getLeft() && eventY != measures.get(currentIndex).getTop()) {
                        measures.get(currentIndex).setCenterX(eventX);
                        measures.get(currentIndex).setCenterY(eventY);
                    }
                    updateMeasure(eventX, eventY);
                }
                break;
        }
        invalidate();

        return true;
    }

    /**
     * Turns a drag of a circle's handle into a new half-height.
     */
    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent startPoint, MotionEvent moved,
                                float distanceX, float distanceY) {

            DrawItem item = measures.get(currentIndex);

            if (item.getMode() == ShapeType.CIRCLE) {
                if(dragging) {
                    float startX = startPoint.getX();
                    float startY = startPoint.getY();

                    float x = moved.getX();
                    float y = moved.getY();

                    if(!isInsideBounds(x, y)) {
                        return super.onScroll(startPoint, moved, distanceX, distanceY);
                    }

                    if(!isInsideBounds(startX, startY)) {
                        return super.onScroll(startPoint, moved, distanceX, distanceY);
                    }

                    double angle = item.getAngle();
                    // Distance from the finger to the middle of the start and end. Example: start
                    // (100,100), end (300,100) and finger (200,40) give 60, so the ellipse becomes
                    // 120 px tall.
                    double dx = Math.hypot(x - (item.getLeft() + item.getCenterX()) / 2, y - (item.getTop() + item.getCenterY()) / 2);

                    // A real drag that started on the circle's handle sets the new radius
                    if((Math.abs(startX - x) > 20 || Math.abs(startY - y) > 20)
                            && Math.abs(startX - anchorX) < 25 && Math.abs(startY - anchorY) < 25) {
                        angle = dx;
                    }
                    item.setAngle(angle);




                    // Rebuild the path and handle first, then the perimeter and area from the new
                    // half-height.
                    updateArc(item.getLeft(), item.getTop(), item.getCenterX(), item.getCenterY());
                    updatePerimeter();
                    updateArea();
                }
            }
            return super.onScroll(startPoint, moved, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Loads the body mark that onDraw places near the image's lower right corner.
     */
    public void setBodyMarkId(int resourcesId){

        bodyMarkBitmap = BitmapFactory.decodeResource(getResources(), resourcesId);

    }

    /**
     * Loads the image and reads the file's trailing 7 bytes, the last three of which are stored as
     * indexes in MainActivity.instance. Any failure, such as a file shorter than 7 bytes, is
     * caught and printed and leaves the coefficient unchanged.
     */
    public void setBM(String path) {
        bitmapPath = path;
        bitmap = BitmapFactory.decodeFile(path);

        int bytes = 0;
        try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            // The whole file is read into memory, sized by available(), only to reach its last 7
            // bytes.
            byte[] imgBuf = new byte[fis.available()];

            bytes = fis.available();
            fis.read(imgBuf, 0, bytes);

            byte [] buffer = new byte[7];
            byte [] floatBuf = new byte [4];

            System.arraycopy(imgBuf, bytes - 7, buffer, 0, buffer.length);
            // The first 4 of the trailing 7 bytes hold the measuring coefficient as a float
            System.arraycopy(buffer, 0, floatBuf, 0, floatBuf.length);

            MainActivity.instance.checkListIndex = buffer[4];
            MainActivity.instance.imageIndex = buffer[5];
            MainActivity.instance.obIndex = buffer[6];

            // Big-endian float; every length is multiplied by it.
            measureCoefficient = bytesToFloat(floatBuf);

            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the popup's content view, cropped from its top-left corner to this view's size, as a
     * full-quality JPEG next to the image with "_1" added before the extension, e.g. scan.png
     * becomes scan_1.jpg. The name is built outside the try, so the path must contain a dot; the
     * path is shown in a toast even after a failure.
     */
    public void saveScreenshot() {
        String filepath1 = bitmapPath.substring(0, bitmapPath.lastIndexOf(".")) + "_1.jpg" ;
        Bitmap screenshotImg;
        try {
            View view = BodyMarkPopup2.instance.getContentView();
            screenshotImg =  ScreenshotUtil.capture(view);

            Bitmap bitmap = Bitmap.createBitmap(screenshotImg, 0,0,getWidth(), getHeight());

            FileOutputStream fos = new FileOutputStream(new File(filepath1));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        }catch(Exception ex){
            MainActivity.showToast(ex.toString());
        }

        MainActivity.showToast(filepath1);

    }
}
