package fi.selbenix.common.interfaces;

/**
 * Marks the class that gives the app's HTTP user agent.
 */
public interface IUserAgent {
}
