package com.wellaren.manager;

import com.wellaren.data.Module;

public final class ModuleConfigManager {
	private final DataManager dataManager;

	public ModuleConfigManager(DataManager dataManager) {
		this.dataManager = dataManager;
	}

	/** The config of the module with this guid; an unknown guid gets the defaults. */
	public ModuleConfig getConfig(String guid) {
		ModuleConfig config = new ModuleConfig();
		for (Module module : dataManager.getModules()) {
			if (module.guid.equals(guid))
				config.IsShowAd = module.isShowAd;
		}
		return config;
	}

	public static final class ModuleConfig {
		public boolean IsShowAd;
	}
}
