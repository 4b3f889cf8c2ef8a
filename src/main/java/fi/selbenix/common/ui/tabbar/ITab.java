/*
 * IdentifierInfo and LocalInfo are immutable holders whose values are set only by their
 * constructors; which of the two a tab fills is up to the implementation.
 */
package fi.selbenix.common.ui.tabbar;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

/**
 * A tab of the TabBarController: its menu id, its title and icon from resources or given
 * directly, and the root fragment it shows.
 */
public interface ITab {
    int getId();

    IdentifierInfo getIdentifierInfo();

    LocalInfo getLocalInfo();

    Fragment fragment();

    /**
     * Holds resource ids, which the caller resolves against a Context.
     */
    final class IdentifierInfo {
        private final int titleId;
        private final int iconId;

        public IdentifierInfo(int titleId, int iconId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getIconId() {
            return iconId;
        }
    }

    /**
     * Holds ready values used as given. The constructor does not check title or icon for null.
     */
    final class LocalInfo {
        private final CharSequence title;
        private final Drawable icon;

        public LocalInfo(CharSequence title, Drawable icon) {
            this.title = title;
            this.icon = icon;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Drawable getIcon() {
            return icon;
        }
    }
}
