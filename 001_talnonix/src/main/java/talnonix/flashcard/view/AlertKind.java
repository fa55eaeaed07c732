package talnonix.flashcard.view;

/**
 * Kinds of AlertDialog, each mapped to a JavaFX AlertType.
 */
public enum AlertKind
{
	INFORMATION, INFO_ONCE, CONFIRMATION, ERROR;
}
