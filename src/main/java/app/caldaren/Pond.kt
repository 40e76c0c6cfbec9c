/*
 * Declares the pond's parts: its life layer, a sky part, and a static bank placed at a distance
 * given by the caller.
 */
package app.caldaren

import parts.Part
import parts.StaticObjectPart

// The pond's life layer; the nav graph's debug actors go into its container.
class PondLife(name: String) : Part(name)

class PondSky : Part("sky")

class PondBank(distance: Float) : StaticObjectPart("pond_bank", distance)
