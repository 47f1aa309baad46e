/* Stand-in for androidx.webkit (not served here): the members this app calls, values kept as set. */
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Values are only stored in this stub, which has no getters; androidx.webkit's UserAgentMetadata
 * returns each of them.
 */
public final class UserAgentMetadata {
    private final List<BrandVersion> brands;
    private final String fullVersion, platform, platformVersion, architecture, model;
    private final boolean mobile;
    private final int bitness;

    private UserAgentMetadata(Builder b) {
        brands = new ArrayList<>(b.brands);
        fullVersion = b.fullVersion; platform = b.platform; platformVersion = b.platformVersion;
        architecture = b.architecture; model = b.model; mobile = b.mobile; bitness = b.bitness;
    }

    public static final class BrandVersion {
        private final String brand, majorVersion, fullVersion;

        private BrandVersion(String brand, String majorVersion, String fullVersion) {
            this.brand = brand; this.majorVersion = majorVersion; this.fullVersion = fullVersion;
        }

        public static final class Builder {
            private String brand = "", majorVersion = "", fullVersion = "";
            public Builder setBrand(String v) { brand = v; return this; }
            public Builder setMajorVersion(String v) { majorVersion = v; return this; }
            public Builder setFullVersion(String v) { fullVersion = v; return this; }
            public BrandVersion build() { return new BrandVersion(brand, majorVersion, fullVersion); }
        }
    }

    public static final class Builder {
        private List<BrandVersion> brands = new ArrayList<>();
        private String fullVersion = "", platform = "", platformVersion = "", architecture = "", model = "";
        private boolean mobile;
        private int bitness;

        public Builder setBrandVersionList(List<BrandVersion> v) { brands = v; return this; }
        public Builder setFullVersion(String v) { fullVersion = v; return this; }
        public Builder setPlatform(String v) { platform = v; return this; }
        public Builder setPlatformVersion(String v) { platformVersion = v; return this; }
        public Builder setArchitecture(String v) { architecture = v; return this; }
        public Builder setModel(String v) { model = v; return this; }
        public Builder setMobile(boolean v) { mobile = v; return this; }
        public Builder setBitness(int v) { bitness = v; return this; }
        public UserAgentMetadata build() { return new UserAgentMetadata(this); }
    }
}
