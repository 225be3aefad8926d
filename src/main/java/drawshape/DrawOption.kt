package drawshape

import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect

/** The image_editor plugin's draw option: the shapes drawn on an image, in order. */
class DrawOption(val shapes: List<DrawShape>)

/** A shape with the paint it is drawn with. */
abstract class DrawShape(val paint: Paint)

class LineShape(val start: Point, val end: Point, paint: Paint) : DrawShape(paint)

/**
 * android.graphics.Rect holds integer edges, so coordinates are whole pixels.
 */
class RectShape(val rect: Rect, paint: Paint) : DrawShape(paint)

/**
 * The oval is the one inscribed in rect; a square rect gives a circle.
 */
class OvalShape(val rect: Rect, paint: Paint) : DrawShape(paint)

class PointsShape(val points: List<Point>, paint: Paint) : DrawShape(paint)

/** A path of segments, closed back to its start when closed. */
class PathShape(val segments: List<PathSegment>, val closed: Boolean, paint: Paint) : DrawShape(paint)

/** A segment of a PathShape. */
abstract class PathSegment

class MoveSegment(val point: Point) : PathSegment()

class LineSegment(val point: Point) : PathSegment()

/** An arc inside rect from startAngle through sweepAngle degrees. */
class ArcSegment(val rect: Rect, val startAngle: Double, val sweepAngle: Double, val useCenter: Boolean) : PathSegment()

/** kind 2: a quadratic curve through first to end; kind 3: a cubic one through first and second. */
class CurveSegment(val kind: Int, val first: Point, val second: Point?, val end: Point) : PathSegment()
