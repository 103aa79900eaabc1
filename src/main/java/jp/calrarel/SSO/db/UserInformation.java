/*
 * Holds one SSO account's settings and credentials in a mutable bean that Userdb writes to and
 * reads back from the INFO table, and that can be passed between components as a Parcelable. The
 * Context given at construction is used only by getEncryptionPassword, which decrypts the stored
 * password through PassEncryption when the encryption status calls for it. writeToParcel and
 * CREATOR must handle fields in the same order. Id, sDeviceId, CheackDefault, CheackChange and the
 * context are not parcelled, so a copy read back keeps the constructor values for them. Cheack,
 * CheackDefault and CheackChange together decide which check value Userdb saves.
 */
package jp.calrarel.SSO.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import jp.calrarel.SSO.PassEncryption;

/**
 * アカウント情報構造体
 */
public class UserInformation implements Parcelable{

    // アドレス（@の後ろ HTTPは除く 例 : example.com）
    private String Address;
    // 社員番号（@の前）
    private String Employeeid;
    // ドメイン（@の後ろ 例 : example.com）
    private String Domain;
    // パスワード
    private String Password;
    // トークンアクセスキー
    private String AccessKeyId;
    // トークンシークレットアクセスキー
    private String AccessKey;
    // 端末ID
    private String sDeviceId;
    // 接続USER数
    private int Connect;
    // パスワードチェック
    private int Passcheack;
    // アカウント選択画面のチェック
    private int Cheack;
    // アカウント選択画面のデータ再構築の際選択チェック保持様
    private int CheackDefault;
    // アカウント選択画面のチェック変更の有無
    private boolean CheackChange;
    // TBLID
    private int Id;
    // アカウント選択画面の並び順
    private int Number;
    // 自動連動のON/OFF
    private int AutoLogin;
    // アクティベーション中かどうか
    private int ApprovalStatus;
    // アクティベーション申請キー,申請後にサーバから受け取る
    private String ApplyKey;
    // アクティベーション時の管理者コメント
    private String ApprovalComment;
    // 暗号化ステータス
    private int sEncryption;
    // パスワード復号に使うコンテキスト
    private Context context;
    // クライアント証明書認証利用の有無
    private int clientCheack;
    // クライアント証明書新規発行用申請キー,サーバから申請キー受け取った時、設定するユニークキーのチェックに利用
    private String clientCertUniqueID;
    // クライアント証明書新規発行用申請キー,クライアント証明書新規発行時、証明書発行のAPIに利用
    private String clientCertApplyKey;
    // クライアント証明書新規発行用申請のステータス
    private String clientCertApprovalStatus;
    // クライアント証明書新規発行用申請コメント
    private String clientCertApprovalComment;

    /**
     * Starts every int field at 0, every String at "" and CheackChange at false, so the getters
     * return non-null values until a setter stores null. Id is not assigned here and keeps Java's
     * default of 0.
     */
    public UserInformation(Context mcontext) {
        this.context = mcontext;
        Passcheack = 0;
        clientCheack = 0;
        Cheack = 0;
        CheackDefault = 0;
        Number = 0;
        AutoLogin = 0;
        Connect = 0;
        ApprovalStatus = 0;
        sEncryption = 0;
        Address = "";
        Employeeid = "";
        Domain = "";
        Password = "";
        AccessKeyId = "";
        AccessKey = "";
        sDeviceId = "";
        ApprovalComment = "";
        ApplyKey = "";
        CheackChange = false;
        clientCertApplyKey = "";
        clientCertUniqueID = "";
        clientCertApprovalStatus = "";
        clientCertApprovalComment = "";
    }

    public String getAddress() {
        return Address;
    }

    public String getEmployeeid() {
        return Employeeid;
    }

    public String getAccessKeyId() {
        return AccessKeyId;
    }

    public String getAccessKey() {
        return AccessKey;
    }

    public String getDomain() {
        return Domain;
    }

    public String getPassword() {
        return Password;
    }

    public String getsDeviceId() {
        return sDeviceId;
    }

    public int getConnect() {
        return Connect;
    }

    public int getPasscheack() {
        return Passcheack;
    }

    public int getCheack() {
        return Cheack;
    }

    public int getCheackDefault() {
        return CheackDefault;
    }

    public int getNumber() {
        return Number;
    }

    public int getAutoLogin() {
        return AutoLogin;
    }

    public int getId() {
        return Id;
    }

    public int getApprovalStatus() {
        return ApprovalStatus;
    }

    public int getClientCheack() {
        return clientCheack;
    }

    public int getEncryption() {
        return sEncryption;
    }

    public String getApprovalComment() {
        return ApprovalComment;
    }

    public boolean getCheckChange() {
        return CheackChange;
    }

    public String getClientCertApplyKey() {
        return clientCertApplyKey;
    }

    public String getClientCertUniqueID() {
        return clientCertUniqueID;
    }

    public String getClientCertApprovalStatus() {
        return clientCertApprovalStatus;
    }

    public String getClientCertApprovalComment() {
        return clientCertApprovalComment;
    }

    public String getApplyKey() {
        // Only this getter replaces null with "", and it stores the replacement. A null from
        // setApplyKey, or from a NULL applykey column read by Userdb.selectAll, comes back here as
        // an empty string and is saved as "" on the next insert or update.
        if (ApplyKey == null) {
            ApplyKey = "";
        }
        return ApplyKey;
    }

    public String getEncryptionPassword() {

        // Only statuses 1 and 3 are decrypted. Any other value, including the constructor's 0,
        // returns Password as stored; for example, sEncryption = 2 yields the raw value, the same
        // as getPassword.
        String password = Password;

        // 暗号化ステータスが1または3の場合のみ復号する
        if (sEncryption == 1 || sEncryption == 3) {

            // A new PassEncryption is built on each call from the constructor's Context, with the
            // status itself as the second argument. The result is not cached, and the Password
            // field is left as stored.
            password = new PassEncryption(context).PassNewDecrypt(Password, sEncryption);
        }

        return password;
    }

    public void setAddress(String address) {
        this.Address = address;
    }

    public void setEmployeeid(String employeeid) {
        this.Employeeid = employeeid;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.AccessKeyId = accessKeyId;
    }

    public void setAccessKey(String accessKey) {
        this.AccessKey = accessKey;
    }

    public void setDomain(String domain) {
        this.Domain = domain;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public void setsDeviceId(String sDeviceId) {
        this.sDeviceId = sDeviceId;
    }

    public void setConnect(int connect) {
        this.Connect = connect;
    }

    public void setPasscheack(int passcheack) {
        this.Passcheack = passcheack;
    }

    public void setCheack(int cheack) {
        this.Cheack = cheack;
    }

    public void setCheackDefault(int cheackDefault) {
        this.CheackDefault = cheackDefault;
    }

    /**
     * Userdb writes Cheack to the cheack column only while this flag is true, and writes
     * CheackDefault otherwise, so changing Cheack alone does not reach the database.
     */
    public void setCheackChange(boolean cheackChange) {
        this.CheackChange = cheackChange;
    }

    public void setNumber(int number) {
        this.Number = number;
    }

    public void setAutoLogin(int autoLogin) {
        this.AutoLogin = autoLogin;
    }

    /**
     * Userdb.update and delete match this value against the _id column; it is not written to the
     * parcel.
     */
    public void setId(int id) {
        this.Id = id;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.ApprovalStatus = approvalStatus;
    }

    /**
     * Stored as-is in the encryption column; only 1 and 3 make getEncryptionPassword decrypt.
     */
    public void setsEncryption(int sEncryption) {
        this.sEncryption = sEncryption;
    }

    public void setClientCheack(int clientCheack) {
        this.clientCheack = clientCheack;
    }

    public void setApprovalComment(String approvalComment) {
        this.ApprovalComment = approvalComment;
    }

    public void setApplyKey(String applyKey) {
        this.ApplyKey = applyKey;
    }

    public void setClientCertApplyKey(String clientCertApplyKey) {
        this.clientCertApplyKey = clientCertApplyKey;
    }

    public void setClientCertUniqueID(String clientCertUniqueID) {
        this.clientCertUniqueID = clientCertUniqueID;
    }

    public void setClientCertApprovalStatus(String clientCertApprovalStatus) {
        this.clientCertApprovalStatus = clientCertApprovalStatus;
    }

    public void setClientCertApprovalComment(String clientCertApprovalComment) {
        this.clientCertApprovalComment = clientCertApprovalComment;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in createFromParcel mirrors this write order: ten strings, seven ints,
        // two strings, one int. Adding, removing or moving a field on only one side shifts every
        // later read onto the wrong value.
        dest.writeString(Address);
        dest.writeString(Employeeid);
        dest.writeString(Domain);
        dest.writeString(Password);
        dest.writeString(AccessKeyId);
        dest.writeString(AccessKey);
        dest.writeString(clientCertApplyKey);
        dest.writeString(clientCertUniqueID);
        dest.writeString(clientCertApprovalStatus);
        dest.writeString(clientCertApprovalComment);

        dest.writeInt(Connect);
        dest.writeInt(Passcheack);
        dest.writeInt(Cheack);
        dest.writeInt(Number);
        dest.writeInt(AutoLogin);
        dest.writeInt(ApprovalStatus);
        dest.writeInt(sEncryption);

        dest.writeString(ApprovalComment);
        dest.writeString(ApplyKey);

        dest.writeInt(clientCheack);
    }

    /**
     * Reads what writeToParcel wrote, in the same order. The context is not in the parcel, so
     * getEncryptionPassword is not for an instance read back here.
     */
    public static final Creator<UserInformation> CREATOR = new Creator<UserInformation>() {
        @Override
        public UserInformation createFromParcel(Parcel in) {
            // Id, sDeviceId, CheackDefault and CheackChange are not read below, so they keep 0,
            // "", 0 and false. Saving this copy through Userdb therefore stores 0 in the cheack
            // column unless setCheackChange(true) is called first.
            UserInformation u = new UserInformation(null);
            u.Address = in.readString();
            u.Employeeid = in.readString();
            u.Domain = in.readString();
            u.Password = in.readString();
            u.AccessKeyId = in.readString();
            u.AccessKey = in.readString();
            u.clientCertApplyKey = in.readString();
            u.clientCertUniqueID = in.readString();
            u.clientCertApprovalStatus = in.readString();
            u.clientCertApprovalComment = in.readString();

            u.Connect = in.readInt();
            u.Passcheack = in.readInt();
            u.Cheack = in.readInt();
            u.Number = in.readInt();
            u.AutoLogin = in.readInt();
            u.ApprovalStatus = in.readInt();
            u.sEncryption = in.readInt();

            u.ApprovalComment = in.readString();
            u.ApplyKey = in.readString();

            u.clientCheack = in.readInt();
            return u;
        }

        @Override
        public UserInformation[] newArray(int size) {
            return new UserInformation[size];
        }
    };
}
