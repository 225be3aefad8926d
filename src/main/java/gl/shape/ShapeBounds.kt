package gl.shape

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/**
 * shape 的边界信息
 */
abstract class ShapeBounds : BaseShape() {
    /**
     * The number of coordinates per vertex (x,y)
     */
    final override val coordsPerVertex: Int = 2

    /**
     * 计算绘制对象的边界，其中RectF构建思路如下：
     * 结构：
     * (left,top)   （rigth,top）
     *
     * （left,bottom）（rigth,bottom）  即rect = new Rect(left,top,rigth,bottom)
     *
     * 左上角为(x的最小值,y的最大值)
     * 右下角为(x的最大值,y的最小值)
     */
    fun computeBounds(rect: RectF) {
        // Extreme start values are replaced by the first x and y read. With an empty buffer the
        // rect stays inverted (left=MAX, right=-MAX).
        var top = -Float.MAX_VALUE
        var bottom = Float.MAX_VALUE
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE

        //因为定点坐标顺序是这样的（0，1）（2，3）（4，5）.....
        //已知我们只值对x，y的坐标最大最小值，所以坐标为偶数的归为X，为奇数的是Y
        var v = 0
        // Parity assumes reading starts at an even index. The rewind below keeps the next call
        // starting at 0.
        while (this.buffer.hasRemaining()) {
            val value = this.buffer.get()
            if (v % 2 == 0) {
                //,左:宽的最小值
                //,右:宽的最大值
                left = min(left, value)
                right = max(right, value)
            } else {
                //,上:高的最大值(y由下网上增大的)
                //,下:高的最小值
                top = max(top, value)
                bottom = min(bottom, value)
            }
            v++
        }

        // Rewind so draw and later bounds calls read the whole buffer again. top > bottom here
        // because y grows upward; the quad gives (-1, 1, 1, -1).
        this.buffer.rewind()
        rect.set(left, top, right, bottom)
    }
}
