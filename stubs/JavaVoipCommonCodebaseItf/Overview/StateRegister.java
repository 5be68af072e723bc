// Stand-in for the VoIP engine's overview register (the engine is not part of this project).
package JavaVoipCommonCodebaseItf.Overview;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the values shown in the overview, by section and key.
 */
public class StateRegister {
	public static StateRegister instance = new StateRegister();

	private final Map<String, Map<String, Object>> sections = new HashMap<String, Map<String, Object>>();

	public synchronized void Set(String section, String key, int value) {
		put(section, key, value);
	}

	public synchronized void Set(String section, String key, String value) {
		put(section, key, value);
	}

	public synchronized Object Get(String section, String key) {
		Map<String, Object> values = sections.get(section);
		return (values == null) ? null : values.get(key);
	}

	private void put(String section, String key, Object value) {
		Map<String, Object> values = sections.get(section);
		if (values == null) {
			values = new HashMap<String, Object>();
			sections.put(section, values);
		}
		values.put(key, value);
	}
}
