/*
 * Lists every stored account plus a trailing add-account row and opens AccountActivity with the
 * tapped row's position. onResume reloads the records each time the screen returns. It first
 * reduces several default marks to one, then rebuilds the rows and adds a default label under the
 * default account. A RESULT_OK from the editor closes this screen too; other results leave it to
 * reload.
 */
package jp.calrarel.SSO;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

public class AccountListActivity extends Activity {
   /**
    * Request code matched in onActivityResult to recognise the editor's result.
    */
   private static final int REQUEST_CODE = 1;
   ListView listView;
   ArrayAdapter<String> adapter;
   
   UserInformation user;
   SharedPreferences pref;
   /**
    * Number of the last record from the latest load, passed to the editor as an extra; it keeps
    * its earlier value when the store is empty.
    */
   int LastUserNumber;
   
   private List<UserInformation> userlist;
   private Userdb helpers;
      
   //アカウント用変数
   String[] sMailAddress;
   int[] sDefault;
   List<String> listData = new ArrayList<String>();
   
   
   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState) {
   	try {
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.account_list);
   		listView = findViewById(R.id.ListView);
   		//画面をスクロール中に、listViewが更新された際のチラつき（view描画に時間がかかると、前のviewが残ったままになる現象）を抑制
   		listView.setScrollingCacheEnabled(false);
   		//アイテムが選択されたリスナー登録
   		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   	         // Rows are in userlist order, so the position is the record index, and the last
   	         // position, equal to the record count, opens the editor for a new account.
   	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   	        		  Intent intent = new Intent(AccountListActivity.this,AccountActivity.class);
		              intent.putExtra("POSITION", position);
		              intent.putExtra("LastUserNumber", LastUserNumber);
   	              startActivityForResult(intent, REQUEST_CODE);
   	        	  }
   	       });
   	} catch(Exception e){
   		CommonFunction.GenerateLog( e.getMessage() );
   	}
   	
   }
   @Override
   public void onResume() {
      super.onResume();
      
      try {
         //userlistの取得
   	helpers = new Userdb(this);
   	userlist = new ArrayList<UserInformation>();
   	userlist.clear();
   	// Reloaded on every resume, so saves and deletions made in the editor show up.
   	userlist.addAll(helpers.selectAll(this));
   	
   	//デフォルトが複数ある場合は1つに戻す
   	if(!DefaultCheck()){
   	   DefaultOne();
   	}
      
   	//プリファレンス
   	pref = PreferenceManager.getDefaultSharedPreferences(this);
   	   
   	//アカウントリスト取得
   	//ここで使う変数はすべてListActivity用にだけのものの取得なので、変数名を変えたものとする
   
   	//ArrayAdapterのインスタンス化
   	adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,listData){
   	   @Override
   	   public View getView(int position, View convertView, ViewGroup parent)
   	           {
   		   View view = super.getView(position, convertView, parent);
   	            TextView text = (TextView) view;
   	            text.setTextSize(16);
   		   return text;
   	   }
   	         };
   	                  
   	// ArrayAdapter.clear empties the backing listData too, so rows from the previous resume are
   	// not repeated.
   	adapter.clear();
   	listView.setAdapter(adapter);
   		
   	// One slot longer than the record count for the add row, which leaves its slot unset.
   	sMailAddress = new String[userlist.size()+1];
   	sDefault = new int[userlist.size()+1];
   		
   	//ループ
   	for (int i = 0; i < userlist.size()+1; i++){
   		String makeListData;
   		       
   //データベースからの取得差で追加されてない場合をlistDataからは本当ならendとするのが好ましいのだが前足してるので、取らない。
   //データベースから取得した段階で余計な情報は抜いておく
   			if ( userlist.size() != i ){
   				sMailAddress[i] = userlist.get(i).getAddress();
   		   
   				//社員IDをだすのか向けの判断
   				if("".equals(sMailAddress[i])){
   					sMailAddress[i] = userlist.get(i).getEmployeeid();
   				}
   		   
   				sDefault[i] = userlist.get(i).getCheack();
   		   
   				if ( userlist.size()-1 == i){
   					LastUserNumber = userlist.get(i).getNumber();
   				}
   			//textを作成
   			makeListData = sMailAddress[i];
   			if(sDefault[i] == 1){
   			   makeListData += "\n" + CommonFunction.getLanguae(this, R.string.ACOUNT_MANAGEMENT_DEFAULT,"ACOUNT_MANAGEMENT_DEFAULT");
   			}
   		} else {
        //アカウント追加の行を作成
   		   makeListData = CommonFunction.getLanguae(this, R.string.ADD_ACOUNT,"ADD_ACOUNT");
        }
        adapter.add(makeListData);
   		}
      } catch (Exception e) { 
    	  CommonFunction.GenerateLog( e.getMessage() );
      }
   
      
   }   
   //デフォルトのアカウント数を数える
   public boolean DefaultCheck(){
      // Counts records flagged 1; the extra iteration at i equal to the size is skipped. Example:
      // flags 1, 0, 1 give count 2 and false.
      boolean returnbool = false;
      int count = 0;
      //ループ
      for (int i = 0; i < userlist.size()+1; i++){
    	  if ( userlist.size() != i ){
              if (userlist.get(i).getCheack() == 1){
                 //デフォルトの数が1以上の場合
                 count++;
              }
           }
        }
      if(count>=2){
         returnbool = false;
      }else {
         returnbool = true;
      }
      return returnbool;
   }
   
   //デフォルトが2つ以上設定された場合、最初に見つかったデフォルトだけを残す
   public void DefaultOne(){
      // Keeps the first default found and clears every other one. Example: flags 0, 1, 1 keep
      // index 1 and write index 2 as 0. The list entries are changed in place, so the rows built
      // afterwards show the cleared state.
      boolean changebool = false;
      for (int i = 0; i < userlist.size()+1; i++){
         if ( userlist.size() != i ){
            if (userlist.get(i).getCheack() == 1){
               changebool = true;
               //ほかのデフォルトを解除して1つだけに戻す
               for (int j = 0; j < userlist.size(); j++){
                  if( j != i ){
                     if (userlist.get(j).getCheack() == 1){
                       //チェックあり
                       UserInformation other = userlist.get(j);
                       other.setCheack(0);
                       other.setCheackChange(true);
                       other.setId(userlist.get(j).getNumber());
                       helpers.update(other);
                     }                     
                  }
               }
            }
         }
         // Pushing i past the bound stops the outer loop after the first default has been handled.
         if(changebool){
            //ループから抜ける
            i = userlist.size()+1;
         }
      }
	}
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Only a save returns RESULT_OK; delete, the alert button and Back give other results, so
       // this screen stays open and reloads.
       if(requestCode == REQUEST_CODE && resultCode == RESULT_OK){
           //AccountListActivity呼び出し済みActivityのfinish()
           this.finish();
       }
   }
   
}
