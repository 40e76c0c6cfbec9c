/*
 * A float range of start and end, with no check of their order.
 */
package range

class FloatRange(val start: Float, val end: Float)
