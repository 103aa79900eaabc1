/*
 * Creates or edits one account record from the Userdb store, picked by the POSITION extra; a
 * position equal to the record count means a new account. onCreate loads every record, copies the
 * chosen record into the s-prefixed fields and the form, and the button handler then goes to the
 * connection picker, save or delete. Save checks the form in a fixed order and clears the default
 * mark on other records when this one becomes default. It then passes the password through
 * PassEncryption, writes the record and finishes with RESULT_OK. Delete removes the record's
 * stored data and finishes with RESULT_CANCELED.
 */
package jp.calrarel.SSO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.FAVO.Favorite;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

public class AccountActivity extends Activity implements View.OnClickListener {
   Button btnRegist;
   Button btnDelete;
   
   Button btnConnect;
   
   String sMailAddress;
   String sPassWord;

   String sEmployeeid;
   String sDomain;
   /**
    * Index into userlist of the record being edited; it equals userlist.size() for the add row,
    * and it is 0 when the extra is absent.
    */
   int iPosition;
   
   /**
    * This and the flags below hold 0 or 1 as returned by the UserInformation getters, where 1
    * means the box is checked.
    */
   int sDefault;
   int sPasswordCheck;
   int sPasswordFob;
   /**
    * Index 0 to 3 into connect_array and the dialog items; the save path stores it as the
    * connection type.
    */
   int sConnectName;
   /**
    * Number of the last loaded record, so a new record gets this plus one; it stays 0 for an empty
    * store, giving the first record number 1.
    */
   int sLastNumber;
   
   /**
    * Number of the record shown; the edit and delete paths pass it to setId before writing.
    */
   int sUserNumber;
   int sClientCheck;
   
   AlertDialog dlgComment;
   EditText editMailAddress = null;
   EditText editPassWord = null;
   CheckBox checkDefault = null;
   CheckBox checkpass = null;
   CheckBox checkClient = null;

   EditText Employeeid = null;
   EditText Domain = null;
   
   SharedPreferences pref;
   
   UserInformation user;
   private Userdb helpers;
   private List<UserInformation> userlist;
   
   protected static final String TAG = null;
   int Push = 0;
   /**
    * Choice held while the connection dialog is open; it reaches sConnectName only through the
    * close button.
    */
   int selectedIndex;
   ArrayList<String> connect_array = new ArrayList<String>();
   
   /**
    * Set in onCreate from the position check; it tells the save path whether to assign a new
    * number or reuse sUserNumber.
    */
   boolean NewUser = true; 
   
   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      try {
         super.onCreate(savedInstanceState);
         iPosition = getIntent().getIntExtra("POSITION", 0);
         setContentView(R.layout.account);
         
         btnRegist=findViewById(R.id.btnRegist);
         btnDelete=findViewById(R.id.btnDelete);
         
         btnConnect=findViewById(R.id.button1);
         
         editMailAddress = findViewById(R.id.editMailAddress);
         editPassWord = findViewById(R.id.editPassWord);
         checkDefault = findViewById(R.id.checkDefault);
         checkpass = findViewById(R.id.checkpassword);
         checkClient = findViewById(R.id.checkclient);
         
         Employeeid = findViewById(R.id.editEmployeeID);
         Domain = findViewById(R.id.editDomain);
         

         
         //パスワードLab用
         checkpass.setOnClickListener(new View.OnClickListener(){

         	@Override
             public void onClick(View v) {
         		if( ( (CheckBox) v ).isChecked() ) {
         			// A checked box means no password is needed, so the field is locked;
         			// RegistClicked then empties any text left in it.
         			editPassWord.setEnabled(false);

             	}else{
             		editPassWord.setEnabled(true);
             	}
             }
         });
   
         btnRegist.setOnClickListener(this);
         btnDelete.setOnClickListener(this);
         
         btnConnect.setOnClickListener(this);
         // The order of these four labels is the stored connect index, 0 to 3, and must match the
         // items in ConnectClicked.
         connect_array.add(CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_PAID,"ACOUNT_MANAGEMENT_CONNECT_PAID"));
         connect_array.add(CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_FREE,"ACOUNT_MANAGEMENT_CONNECT_FREE"));
         connect_array.add(CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_KDDI,"ACOUNT_MANAGEMENT_CONNECT_KDDI"));
         connect_array.add(CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_EDUCATION,"ACOUNT_MANAGEMENT_CONNECT_EDUCATION"));
         
         //userlistの取得 
         helpers = new Userdb(this);
         // Loads records in the same selectAll order the list screen uses, so POSITION indexes the
         // same record here.
         userlist = new ArrayList<UserInformation>();  
         userlist.clear(); 
         userlist.addAll(helpers.selectAll(this) ); 
         
         //新規はUserInformationとlistの最後と挿入する場所の番号を取得する（idの振り方用） 
         user = new UserInformation(this);
         // For the add row, user stays a fresh UserInformation, so its getters supply the starting
         // values in the form.
         if (iPosition < userlist.size()) user = userlist.get(iPosition);

         pref = PreferenceManager.getDefaultSharedPreferences(this);
         
         
         // Example: records numbered 1, 2 and 5 give sLastNumber 5, so a new record would get 6.
         if (!userlist.isEmpty()) sLastNumber = userlist.get(userlist.size()-1).getNumber();
         sMailAddress=user.getAddress();
         sDomain =user.getDomain();
         sEmployeeid=user.getEmployeeid();
         sPassWord = user.getEncryptionPassword();
         
         sDefault = user.getCheack();
         sPasswordCheck = user.getPasscheack();
         sPasswordFob = user.getAutoLogin();
         
         sConnectName = user.getConnect();
         
         sUserNumber = user.getNumber();
         sClientCheck = user.getClientCheack();
        //新規かの判断　挿入する場所が最後ならUserInformationに入っている値を使わないようにする
        if(userlist.size()==iPosition){
        	//新規
        	NewUser = true;
        	btnDelete.setVisibility(View.GONE);
       }
        else{
        	//編集
        	//メールアドレスが空なら社員IDとドメインを表示する
        	if("".equals(sMailAddress)){
        		Employeeid.setText(sEmployeeid);
        		Domain.setText(sDomain);
        	}else{
        		editMailAddress.setText(sMailAddress);
        	}

        	NewUser = false;
        	btnRegist.setText(CommonFunction.getLanguae(this, R.string.ACOUNT_MANAGEMENT_SAVE,"ACOUNT_MANAGEMENT_SAVE") );


        }
        //新規 編集共通
        //UserInformationの値が入っているものはuserlistでチェックを入れている
        
        editPassWord.setText(sPassWord);
        if (sDefault ==1){
           checkDefault.setChecked(true);
        }else{
        	checkDefault.setChecked(false);
        }
        
        if (sPasswordCheck ==1){
           editPassWord.setEnabled(false);
        	checkpass.setChecked(true);

        }else{
        	checkpass.setChecked(false);
        }
        
        if (sClientCheck ==1){
           checkClient.setChecked(true);
        }else{
        	checkClient.setChecked(false);
        }
        
        //fobは自動でchackを入れる
        if(sPasswordFob==1){
        	editPassWord.setEnabled(false);
        	checkpass.setChecked(true);
        	checkpass.setEnabled(false);
        }
        
        
        // A stored index outside 0 to 3 throws here, and the catch below only logs it; this is the
        // last setup step, so the rest of the form is already filled.
        btnConnect.setText(connect_array.get(sConnectName));
      }catch (Exception e) { 
    	  CommonFunction.GenerateLog( e.getMessage() );
      }
   }
   
   //アクティビティがクリックされたとき
   public void onClick(View v) {
      try {
         // button1 is the connection button; any exception from a handler is only logged and the
         // screen stays open.
         switch (v.getId()) {
         //追加がクリックされた時
         case R.id.btnRegist:
        	 RegistClicked();
        	 break;
         //削除ボタン
         case R.id.btnDelete:
        	 DeleteClicked();
        	 break;          
         case R.id.button1:
        	 ConnectClicked();
        	break;
         }
      } catch (Exception e) {
    	  CommonFunction.GenerateLog( e.getMessage() );
      }
   }
   private void ConnectClicked(){
   	try {
		final CharSequence[] items = {
				CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_PAID,"ACOUNT_MANAGEMENT_CONNECT_PAID"),
                CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_FREE,"ACOUNT_MANAGEMENT_CONNECT_FREE"),
				CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_KDDI,"ACOUNT_MANAGEMENT_CONNECT_KDDI"),
				CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_EDUCATION,"ACOUNT_MANAGEMENT_CONNECT_EDUCATION")
		 };
		Push = 1;
		// Starts from the current value, so closing without tapping an item keeps the connection
		// unchanged.
		selectedIndex = sConnectName;

	    new AlertDialog.Builder(this)
			.setTitle(CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_CONNECT_CHANGE,"ACOUNT_MANAGEMENT_CONNECT_CHANGE"))
			.setSingleChoiceItems(items, sConnectName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
				}
			})
	        .setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CLOSE,"DIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which){//設定OKボタンがクリックされた
	            	// The dialog cannot be cancelled, so this close button is its only exit and
	            	// always commits selectedIndex.
	            	btnConnect.setText(connect_array.get(selectedIndex));
	            	sConnectName = selectedIndex;
	            }
	        })
	        .setCancelable(false).show();
   	} catch (Exception e) { 
   		CommonFunction.GenerateLog( e.getMessage() );
   	}
   }
   
	//追加がクリックされた時の関数
   private void RegistClicked(){
      try {
    	  //入力されたものをとってくる
    	  sMailAddress = editMailAddress.getText().toString();
    	  sPassWord = editPassWord.getText().toString();
    	  sEmployeeid = Employeeid.getText().toString(); 
          sDomain = Domain.getText().toString();
    	  if(checkDefault.isChecked()) sDefault=1;
    	  else sDefault=0;
    	  
    	  
        if(checkpass.isChecked()) sPasswordCheck=1;
  	    else sPasswordCheck=0;
    	  
        if(checkClient.isChecked()) sClientCheck=1;
        else sClientCheck=0;
        
        //入力されたものの確認 
        //メールアドレスが空の場合は社員IDとドメインの入力が必要
        if(  "".equals(sMailAddress) ) {
           if ("".equals(sEmployeeid)){
           	AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_MAIL,"INPUT_ERR_TITLE_MAIL"),
       			 CommonFunction.getLanguae(this,R.string.INPUT_ERR_MAIL_EMPTY,"INPUT_ERR_MAIL_EMPTY"));
             return;
           }else if("".equals(sDomain)){
        	   AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_DOMAIN,"INPUT_ERR_TITLE_DOMAIN"),
        			   CommonFunction.getLanguae(this,R.string.INPUT_ERR_DOMAIN_EMPTY,"INPUT_ERR_DOMAIN_EMPTY"));			   
        	   return;
           }else{
        	   //正規表現で../に反応
        	   java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("^[0-9A-Za-z._-]{0,100}$");
        	   java.util.regex.Matcher matcherDomain = pattern.matcher(sDomain);
        	   java.util.regex.Matcher matcherCorporateUser = pattern.matcher(sEmployeeid);
        	   // The domain is checked first, so when both values are malformed only the domain
        	   // alert is shown.
        	   if(!matcherDomain.matches()){
        		   AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_DOMAIN,"INPUT_ERR_TITLE_DOMAIN"),
        				   CommonFunction.getLanguae(this,R.string.INPUT_ERR_DOMAIN_FORMAT,"INPUT_ERR_DOMAIN_FORMAT"));
        		   return;
        	   }else if(!matcherCorporateUser.matches()){
        		   AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_SEMPLOYEEID,"INPUT_ERR_TITLE_SEMPLOYEEID"),
          				   CommonFunction.getLanguae(this,R.string.INPUT_ERR_SEMPLOYEEID_FORMAT,"INPUT_ERR_SEMPLOYEEID_FORMAT"));
          		   return;
        	   }
        	      
           }
        }else {
            //メールアドレス@ドメインの入力で、社員IDの入力があった場合
        	if(!"".equals(sEmployeeid)){    
        		AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_MAIL,"INPUT_ERR_TITLE_MAIL"),
          			  CommonFunction.getLanguae(this,R.string.INPUT_ERR_MAIL_EMPLOYEEID,"INPUT_ERR_MAIL_EMPLOYEEID"));
        		return;
        	}else if(!"".equals(sDomain)){
        		AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_DOMAIN,"INPUT_ERR_TITLE_DOMAIN"),
          			  CommonFunction.getLanguae(this,R.string.INPUT_ERR_MAIL_DOMAIN,"INPUT_ERR_MAIL_DOMAIN"));
        		return;
        	}else{
        	   //@の入力を強制
            	java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(".+@.+");
            	java.util.regex.Matcher matcher = pattern.matcher(sMailAddress);
    	       if(!matcher.find()){
    	        	AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_MAIL,"INPUT_ERR_TITLE_MAIL"),
    	        		   CommonFunction.getLanguae(this,R.string.INPUT_ERR_MAIL_FORMAT,"INPUT_ERR_MAIL_FORMAT"));
    	        		return;
    	        }
    	    
    	         //@以降のドメイン部分の文字種を確認

    	         int at1 = sMailAddress.indexOf("@");
    	         String domain = sMailAddress.substring(at1+1);
    	         pattern = java.util.regex.Pattern.compile("^[0-9A-Za-z._-]{0,100}$");
    	         matcher = pattern.matcher(domain);

    	         if(!matcher.find()){
    	        	 AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_DOMAIN,"INPUT_ERR_TITLE_DOMAIN"),
    	        			 CommonFunction.getLanguae(this,R.string.INPUT_ERR_MAIL_FORMAT,"INPUT_ERR_MAIL_FORMAT"));
    	        		return;
    	         }    
        	}    	  
  	  }
        //パスワードの入力確認
        if(sPasswordCheck == 1){
        	//今の段階では使用されないがことがないはずのもの
           if(!"".equals(sPassWord)) sPassWord = "";
        }else {
           //パスワード
           if ("".equals(sPassWord)){
        	   //クライアント証明でない場合
        	   if(sClientCheck == 0){
   				AlertMessage(CommonFunction.getLanguae(this,R.string.INPUT_ERR_TITLE_PASSWORD,"INPUT_ERR_TITLE_PASSWORD"),
      					CommonFunction.getLanguae(this,R.string.INPUT_ERR_PASSWORD_EMPTY,"INPUT_ERR_PASSWORD_EMPTY"));
      		      return;
        	   }
              
           }
        }
  	  
        //デフォルトの確認 　デフォルトでないときは現在デフォルトのユーザーがいるかの確認 編集のとき自分がデフォルトのときは別
        if(sDefault == 0){
      	  boolean check = false;
            for ( int i = 0 ; i < userlist.size() ; i++ ){
               if (i == iPosition){
            	   
               }else {
                  if (userlist.get(i).getCheack() == 1){
                     //チェックあり
                     check = true;
                  }
               }
            }
            //自分以外に誰もチェックしている場合以外はエラーで返す
            if (!check){
            	AlertMessage(CommonFunction.getLanguae(this,R.string.IMPUT_ERROR,"IMPUT_ERROR"),
           			   CommonFunction.getLanguae(this,R.string.INPUT_ERR_DEFAULT_NOTHING,"INPUT_ERR_DEFAULT_NOTHING"));
               return;
            }
         }
        
        //以下確認が終わってからデータベースに入力する
        //入力が確定してからUserInformationに値を入れる
        user.setAddress(sMailAddress);
        user.setEmployeeid(sEmployeeid);	
        user.setDomain(sDomain);
        user.setPasscheack(sPasswordCheck);
       
      //DBにいれるとき新規と編集で使うナンバーを分ける よって、idに削除ボタンや選択したときなどで使う
        if(NewUser){
      	  //新規の時
      	  user.setNumber(sLastNumber+1);
        }else {
      	  //編集の時
      	  user.setId(sUserNumber);
        }

        //接続先
        user.setConnect(sConnectName);
        user.setCheack(sDefault);
        user.setClientCheack(sClientCheck);
        
        // Every other record marked default is set to 0 and written right away, before this record
        // is saved.
        if(sDefault==1){
        	user.setCheackChange(true);
        	//ほかのアカウントのデフォルトをすべて取り除く
        	for ( int i = 0 ; i < userlist.size() ; i++ ){
                if (i != iPosition){
                	if(userlist.get(i).getCheack() == 1){
                		
                		// other is the list entry itself, so userlist sees the change.
                		UserInformation other = userlist.get(i);
                		other.setCheack(0);
                		other.setCheackChange(true);
                		other.setId(userlist.get(i).getNumber());
                		helpers.update(other);
                	}
                }
        	}
        }
        
        // PassEncryption receives the record, the store and the new-or-edit flag; its return value
        // replaces sPassWord and is what setPassword stores.
        PassEncryption data = new PassEncryption(this);
        sPassWord=data.PassNewEncrypt(sPassWord,user,helpers,NewUser);
        user.setPassword(sPassWord);

        // One update call serves both new and edited records; the number or id set above is what
        // differs between them.
        helpers.update(user);
        
  	  Intent intent = new Intent();
  	  // RESULT_OK makes the list screen finish as well, through its onActivityResult.
  	  setResult(RESULT_OK, intent);
        finish();	  

      } catch (Exception e) { 
    	  // A failure here is only logged and the screen stays open; other records already written
    	  // by the default loop keep their change.
    	  CommonFunction.GenerateLog( e.getMessage() );
      }   	   
   }
   
	/**
	 * Shows a message that cannot be cancelled and has one close button; every caller returns
	 * right after it, so the form stays open for correction.
	 */
	private void AlertMessage(String title,String message){
		try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);

	        builder.setTitle(title);  //アラートのタイトル 
	        builder.setMessage(message); //メッセージ
	 
	        // Nothing was saved, so leaving with Back after any alert keeps the list screen open.
	        builder.setPositiveButton(CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CLOSE,"DIALOG_BUTTON_CLOSE"),new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which ){  setResult(RESULT_CANCELED); }
	        });
	        builder.create();
	        builder.setCancelable(false);
	        builder.show();      
	
		} catch (Exception e) { 
			CommonFunction.GenerateLog( e.getMessage() );
		}		
	}
	
	private void DeleteClicked(){
      try {
    	  // Asks for confirmation; only the delete button calls deleted(), while cancel just
    	  // closes the dialog.
    	  AlertDialog alertDialog = new AlertDialog.Builder(this)
    	     .setIcon(android.R.drawable.ic_dialog_alert)
    	     .setTitle( CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_DELETE,"ACOUNT_MANAGEMENT_DELETE") )
    	     .setMessage(CommonFunction.getLanguae(this,R.string.ACOUNT_MANAGEMENT_DELETE_MESSAGE,"ACOUNT_MANAGEMENT_DELETE_MESSAGE") )
    	     .setPositiveButton( 
    	    		 CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_DELETE,"DIALOG_BUTTON_DELETE"),
    	      new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int whichButton) {
    	            deleted();
    	         }
    	      })
    	     .setNegativeButton( CommonFunction.getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"),
    	      new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int whichButton) {
    	         }
    	      })
    	     .setCancelable(false)
    	     .show();
      } catch (Exception e) { 
    	  CommonFunction.GenerateLog( e.getMessage() );
      }
	}
   
   /**
    * Passes the record number to Favorite and clears MyDBHelper data for it, then deletes the
    * record, in that order. RESULT_CANCELED leaves the list screen open, and it reloads in
    * onResume.
    */
   public void deleted(){
	   //お気に入りの削除
	   new Favorite().setId(sUserNumber);
	  
	   // メインページでの保存データ削除 databasehelper の deleteの動きを動かすのに必要 id以外はどんな情報でも良い
       MyDBHelper helper = new MyDBHelper(this,"NEW",""+sUserNumber);
       helper.deleteall();
	   
       // setId with the stored number marks which record delete removes, as on the edit path.
       user.setId(sUserNumber);

		helpers.delete(user);

		
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
   }
   
   /**
    * Reads the preference whose key is the entry at iPosition in the preference_ary_connect_url
    * array and returns "" when unset; a position past the array's end throws.
    */
   public String ConnectName(){

       pref = PreferenceManager.getDefaultSharedPreferences(this);

       String array[]=getResources().getStringArray(R.array.preference_ary_connect_url);

       String connect_url = pref.getString(array[iPosition], "");
       
       return connect_url;
   }   
   
}
