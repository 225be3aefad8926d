package gl

/** Something drawn with OpenGL ES, such as the shapes of gl.shape. */
abstract class GlDrawable
