/*
 * Names the two results a mask wizard step can end with: DONE and BACK.
 */
package mask

class MaskWizard {
    enum class Result { DONE, BACK }
}
