package de.blinkt.openvpn.api;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnProfileConfig implements Parcelable {
    /**
     * Both constructors overwrite these empty defaults, so a null argument leaves the field null.
     */
    public String server = "";
    public String userName = "";
    public String password = "";

    /**
     * 受保护的构造函数，用于通过Parcel反序列化对象。
     *
     * @param parcel 包含要反序列化的数据的Parcel对象。
     */
    protected VpnProfileConfig(Parcel parcel) {
        // Fields must be read in the same order writeToParcel writes them; changing either order
        // shifts values into the wrong fields. A null that was written reads back as null, not "".
        server = parcel.readString();
        userName = parcel.readString();
        password = parcel.readString();
    }

    /**
     * 公共构造函数，用于创建VpnProfileConfig对象。
     *
     * @param server VPN服务器地址。
     * @param userName VPN用户名。
     * @param password VPN密码。
     */
    public VpnProfileConfig(String server,String userName,String password) {
        this.server = server;
        this.userName = userName;
        this.password = password;
    }

    /**
     * 将 VpnProfileConfig 对象写入到 Parcel 对象中。
     *
     * @param parcel 要写入数据的 Parcel 对象。
     * @param i 标志位，用来指示如何处理 Parcel 对象中的数据。
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Keep this order matched to the reads in the Parcel constructor.
        parcel.writeString(server);
        parcel.writeString(userName);
        parcel.writeString(password);
    }

    /**
     * 描述对象的内容。
     *
     * 本方法是在Parcelable接口中实现对象内容描述的方法。它返回一个整数值，
     * 这个值可以用来指示对象是否包含任何特殊类型的内容（例如，文件描述符）。
     *
     * @return 返回0，表示对象不包含特殊类型的内容。
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 从Parcel中反序列化VpnProfileConfig对象。
     */
    public static final Creator<VpnProfileConfig> CREATOR = new Creator<VpnProfileConfig>() {
        /**
         * 从Parcel中创建VpnProfileConfig对象。
         *
         * @param in 用于读取数据的Parcel对象。
         * @return 反序列化后的VpnProfileConfig对象。
         */
        @Override
        public VpnProfileConfig createFromParcel(Parcel in) {
            // Android locates this factory through the static field name CREATOR, so renaming it
            // breaks unmarshalling.
            return new VpnProfileConfig(in);
        }

        /**
         * 创建VpnProfileConfig数组。
         *
         * @param size 数组的大小。
         * @return 新创建的VpnProfileConfig数组。
         */
        @Override
        public VpnProfileConfig[] newArray(int size) {
            return new VpnProfileConfig[size];
        }
    };
}
