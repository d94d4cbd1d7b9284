/*
 * The choice made in VideoCloseDialog and passed to its onDismissListener.
 */
package dk.soldavo.ehealth.futkol.video

enum class VideoCloseDialogResult {
    StayInCall,
    CloseCall
}
