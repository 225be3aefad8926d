package imageoption

/**
 * The image_editor plugin's merge option: the size of the result, the images laid on it in order,
 * each into its rect, and how the result is compressed.
 */
class MergeOption(
    val width: Int,
    val height: Int,
    val layers: List<MergeLayer>,
    val compressOption: CompressOption
) {
    /** An encoded image and where it goes. */
    class MergeLayer(val bytes: ByteArray, val rect: LayerRect)

    /** Left, top, width and height in pixels of the result. */
    class LayerRect(val left: Int, val top: Int, val width: Int, val height: Int)

    /** Format 1 is JPEG, others PNG; quality 0 to 100. */
    class CompressOption(val format: Int, val quality: Int)
}
