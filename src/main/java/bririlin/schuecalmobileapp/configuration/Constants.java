package bririlin.schuecalmobileapp.configuration;

/**
 * Names shared by several screens.
 */
public class Constants {

    /**
     * The field of android.widget.PopupMenu that holds its MenuPopupHelper. The adapters and
     * ItemFragment read it through reflection to make the popup show item icons.
     */
    public static final String POPUP_CONSTANT = "mPopup";

    /**
     * The MenuPopupHelper method that is called with true on that field, so the icons are shown.
     */
    public static final String POPUP_FORCE_SHOW_ICON = "setForceShowIcon";
}
