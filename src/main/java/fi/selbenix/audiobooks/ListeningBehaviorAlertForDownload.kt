package fi.selbenix.audiobooks

/**
 * Listening behavior in which the user should be prompted before download.
 *
 * @property downloadChoicePrompt The prompt that should be shown to the user.
 */
data class ListeningBehaviorAlertForDownload(val downloadChoicePrompt: DownloadChoicePrompt) : ListeningBehavior()
