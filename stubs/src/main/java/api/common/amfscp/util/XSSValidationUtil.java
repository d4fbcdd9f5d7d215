// Stand-in for the company's common module: rejects markup and script in a value.
package api.common.amfscp.util;

import java.util.regex.Pattern;

public class XSSValidationUtil {

	private static final Pattern MARKUP = Pattern.compile("<\\s*[a-z/!?]|javascript:|\\bon\\w+\\s*=",
			Pattern.CASE_INSENSITIVE);

	public static boolean isValid(String value) {
		return value == null || !MARKUP.matcher(value).find();
	}
}
