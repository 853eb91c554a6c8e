// Stand-in for FML's IConfigSpec: a spec that fixes the data read from its file and then reads and writes that data.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Missing or invalid values get their defaults; comments are (re)written. */
    void correct(CommentedConfig config);

    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
