package lannotro.tagmanager.sdk.action;

/**
 * An action the Tag Manager server asks the app to perform.
 */
public interface Action {
	void execute() throws Exception;
}
