// Stand-in for the Minecraft server API: a YAML configuration, read and written with SnakeYAML. Paths are dotted ("MySQL.Host"),
// and a value that isn't set is taken from the defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private FileConfiguration defaults;
	private boolean copyDefaults;

	/**
	 * Values are stored under full dotted paths, so a section path such as "MySQL" gives null in
	 * this stub, where Bukkit returns the section.
	 */
	public Object get(String path) {
		Object value = values.get(path);
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	public void setDefaults(FileConfiguration defaults) {
		this.defaults = defaults;
	}

	public FileConfiguration options() {
		return this;
	}

	public void copyDefaults(boolean copyDefaults) {
		this.copyDefaults = copyDefaults;
	}

	public void save(File file) throws IOException {
		if (copyDefaults && defaults != null)
			for (Map.Entry<String, Object> entry : defaults.values.entrySet()) values.putIfAbsent(entry.getKey(), entry.getValue());
		Map<String, Object> tree = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Map<String, Object> node = tree;
			String[] keys = entry.getKey().split("\\.");
			for (int i = 0; i < keys.length - 1; i++) {
				if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
				node = (Map<String, Object>) node.get(keys[i]);
			}
			node.put(keys[keys.length - 1], entry.getValue());
		}
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		Files.write(file.toPath(), new Yaml(options).dump(tree).getBytes(StandardCharsets.UTF_8));
	}

	public void load(InputStream in) {
		Object tree = new Yaml().load(in);
		if (tree instanceof Map) flatten("", (Map<?, ?>) tree);
	}

	private void flatten(String prefix, Map<?, ?> tree) {
		for (Map.Entry<?, ?> entry : tree.entrySet()) {
			if (entry.getValue() instanceof Map) flatten(prefix + entry.getKey() + ".", (Map<?, ?>) entry.getValue());
			else values.put(prefix + entry.getKey(), entry.getValue());
		}
	}
}
