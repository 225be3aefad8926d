/*
 * Draws a list of shapes over a copy of a bitmap and returns the copy, leaving the receiver
 * unchanged. drawShapes makes a bitmap of the same size and config, paints the original at the
 * origin, and then sends each shape in list order to a helper that makes the matching Canvas call
 * with that shape's own paint, so later shapes cover earlier ones. Path shapes are built segment
 * by segment into one Android Path before a single draw.
 */
package app.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import drawshape.ArcSegment
import drawshape.CurveSegment
import drawshape.DrawOption
import drawshape.LineSegment
import drawshape.LineShape
import drawshape.MoveSegment
import drawshape.OvalShape
import drawshape.PathShape
import drawshape.PointsShape
import drawshape.RectShape

fun Bitmap.drawShapes(
    option: DrawOption,
): Bitmap {

    // config!! throws NullPointerException if the source bitmap reports no config.
    val newBitmap = Bitmap.createBitmap(width, height, config!!)

    val canvas = Canvas(newBitmap)
    canvas.drawBitmap(this, 0f, 0f, null)
    // Shapes of any type not listed in this when are skipped without drawing.
    option.shapes.forEach { shape ->
        when (shape) {
            is LineShape -> drawLine(canvas, shape)
            is RectShape -> drawRect(canvas, shape)
            is OvalShape -> drawOval(canvas, shape)
            is PointsShape -> drawPoints(canvas, shape)
            is PathShape -> drawPath(canvas, shape)
        }
    }

    return newBitmap
}

private fun drawLine(canvas: Canvas, drawPart: LineShape) {
    canvas.drawLine(
        drawPart.start.x.toFloat(),
        drawPart.start.y.toFloat(),
        drawPart.end.x.toFloat(),
        drawPart.end.y.toFloat(),
        drawPart.paint
    )
}

fun drawOval(canvas: Canvas, drawPart: OvalShape) {
    canvas.drawOval(
        RectF(drawPart.rect),
        drawPart.paint
    )
}

fun drawPath(canvas: Canvas, drawPart: PathShape) {
    val androidPath = Path()

    val segments = drawPart.segments
    val close = drawPart.closed

    // Segments are appended in list order; a path that does not begin with a MoveSegment starts
    // from (0, 0).
    segments.forEach { segment ->
        when (segment) {
            is MoveSegment -> {
                androidPath.moveTo(
                    segment.point.x.toFloat(),
                    segment.point.y.toFloat()
                )
            }

            is LineSegment -> {
                androidPath.lineTo(
                    segment.point.x.toFloat(),
                    segment.point.y.toFloat()
                )
            }

            is ArcSegment -> {
                // The fourth argument is arcTo's forceMoveTo flag: true starts a new contour at
                // the arc's start point, and false joins the arc to the current point with a line.
                androidPath.arcTo(
                    RectF(segment.rect),
                    segment.startAngle.toFloat(),
                    segment.sweepAngle.toFloat(),
                    segment.useCenter,
                )
            }

            is CurveSegment -> {
                // kind 2 is a quadratic curve, kind 3 a cubic one
                when (segment.kind) {
                    2 -> {
                        androidPath.quadTo(
                            segment.first.x.toFloat(),
                            segment.first.y.toFloat(),
                            segment.end.x.toFloat(),
                            segment.end.y.toFloat()
                        )
                    }

                    // second is needed only for cubic curves and throws NullPointerException here
                    // if it is null; kinds other than 2 and 3 add nothing to the path.
                    3 -> {
                        androidPath.cubicTo(
                            segment.first.x.toFloat(),
                            segment.first.y.toFloat(),
                            segment.second!!.x.toFloat(),
                            segment.second!!.y.toFloat(),
                            segment.end.x.toFloat(),
                            segment.end.y.toFloat()
                        )
                    }
                }

            }
        }
    }
    // Closing adds a line from the last point back to the start of the current contour.
    if (close) {
        androidPath.close()
    }
    canvas.drawPath(androidPath, drawPart.paint)
}

fun drawPoints(canvas: Canvas, drawPart: PointsShape) {
    val points = drawPart.points
    val paint = drawPart.paint
    // Each point is drawn on its own, and its size and shape come from the paint's stroke width
    // and cap.
    points.forEach {
        canvas.drawPoint(it.x.toFloat(), it.y.toFloat(), paint)
    }
}

fun drawRect(canvas: Canvas, drawPart: RectShape) {
    canvas.drawRect(
        drawPart.rect,
        drawPart.paint,
    )
}
