package fi.selbenix.audiobooks

/**
 * Listening behavior in which the user should be prompted for a position choice.
 *
 * @property prompt The prompt that should be shown to the user.
 */
data class ListeningBehaviorPromptForPositionChoice(val prompt: PositionChoicePrompt) : ListeningBehavior()
