/*
 * A fairies part whose y and z ranges stay null until they are set.
 */
package fairies

import parts.Part
import range.FloatRange

class FairiesPart : Part("fairies") {
    var yRange: FloatRange? = null
    var zRange: FloatRange? = null
}
