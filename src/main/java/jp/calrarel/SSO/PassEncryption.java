/*
 * Converts stored account passwords between plain text and two encryption schemes, and tags each
 * record with an integer code: 0 plain under the old scheme, 1 old encryption, 2 plain under the
 * new scheme, 3 new encryption. The old scheme encrypts with AES.encrypt and standard Base64, the
 * new one with AES.encryptIV and URL-safe Base64, both keyed by the UTF-8 bytes of the
 * pass_aes_key string resource. PassWordEncryptionCheck moves a list of records to code 3,
 * decrypting code-1 passwords with PassOLDDecrypt first. The encrypt methods write the record
 * through Userdb themselves, and PassOLDDecrypt reports a total failure through the static
 * DECRYPT_ERROR flag.
 */
package jp.calrarel.SSO;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

public class PassEncryption {
	  /**
	   * Static, so shared by every instance: PassOLDDecrypt sets it when no decoding works, and
	   * only the code-0 branch of PassWordEncryptionCheck clears it.
	   */
	  private static boolean DECRYPT_ERROR = false;
	  /**
	   * Codes stored through setsEncryption and read back through getEncryption; PassNewDecrypt
	   * takes them as its iEnc argument.
	   */
	  private static int OLD_NO_ENCRYPT = 0;
	  private static int OLD_ENCRYPT = 1;
	  private static int NEW_NO_ENCRYPT = 2;
	  private static int NEW_ENCRYPT = 3;
	  
	  /**
	   * Every encrypt and decrypt call reads the key resource through this, so it must not be
	   * null.
	   */
	  Context      context = null;
	  
	  public PassEncryption(Context con){
		  context = con;
	  }
	  
	   /**
	    * Walks every record and moves those with code 0 or 1 to the new scheme; records with code
	    * 2 or 3 are left alone.
	    */
	   public void PassWordEncryptionCheck(List<UserInformation> AllList,Userdb db) throws UnsupportedEncodingException, InvalidKeyException,
	           NoSuchAlgorithmException, NoSuchPaddingException,
	           InvalidAlgorithmParameterException, IllegalBlockSizeException,
	           BadPaddingException{
		   
		   
		   UserInformation udb;
		   
		   String pass;
		   int encryption;
		   
		   for( int i = 0; i < AllList.size(); i++){
			   	   
			   udb = AllList.get(i);
		  
			   encryption = udb.getEncryption();
			   
			   if( encryption == OLD_NO_ENCRYPT ){
				   
				   // Cleared here only, before a plain record is handled.
				   DECRYPT_ERROR = false;
				   
				   pass = udb.getPassword();
				   // Empty or null passwords are skipped, so such records keep code 0.
				   if( !"".equals(pass) && pass != null ){
					   
					   // PassNewEncrypt sets the new password and code on udb and writes the
					   // record itself; addflag false makes that write an update.
					   String sNewPass = PassNewEncrypt(pass,udb,db,false);
					   
					   // A second write as code 3 follows when the returned text differs from
					   // udb's password or the static error flag is set.
					   if( !sNewPass.equals(udb.getPassword()) || DECRYPT_ERROR ){
						  udb.setPassword(sNewPass); 
						  udb.setsEncryption(NEW_ENCRYPT);
						  db.update(udb);  
					   }
				   }
				   
			   } else if( encryption == OLD_ENCRYPT ){
				   
				   // When none of the three Base64 forms decrypts, the ciphertext comes back
				   // unchanged and DECRYPT_ERROR is set.
				   pass = PassOLDDecrypt(udb.getPassword());
				   if( !"".equals(pass) && pass != null ){
					   
					   // Relabels the record as plain first, because PassNewEncrypt would
					   // otherwise run PassOLDDecrypt on the already decrypted text.
					   udb.setsEncryption(OLD_NO_ENCRYPT);
					   
					   String sNewPass = PassNewEncrypt(pass,udb,db,false);
					   
					   if( !sNewPass.equals(udb.getPassword()) || DECRYPT_ERROR ){
						  udb.setPassword(sNewPass);
						  udb.setsEncryption(NEW_ENCRYPT); 
						  db.update(udb);  
					   }
					   
				   }   
			   }
		   }
		   
	   }
	   
	    /**
	     * Encrypts with the old scheme, stores the result on udb, and inserts the record when
	     * addflag is true or updates it otherwise. The returned text is the Base64 ciphertext or,
	     * when a step throws, the last value assigned before it.
	     */
	    public String PassOLDEncrypt(String strKey,UserInformation udb,Userdb db,boolean addflag){
		    
	    	if( !"".equals(strKey) && strKey != null ){
	    		
			   	String aesKey = context.getString(R.string.pass_aes_key);
			    String sEncPassword = strKey;
			    try {
		            byte[] EncKey = aesKey.getBytes("UTF-8");
		            // The text goes through CommonFunction.fits16 before encryption; if a later
		            // step throws, this adjusted text is what stays in sEncPassword.
		            sEncPassword = CommonFunction.fits16(strKey);
		            sEncPassword = Base64.encodeToString(AES.encrypt(EncKey, sEncPassword.getBytes("UTF-8")),Base64.DEFAULT);
		        } catch (UnsupportedEncodingException e) {
		        	e.printStackTrace();
		        } catch (InvalidKeyException e) {
		            e.printStackTrace();
		        } catch (NoSuchAlgorithmException e) {
		            e.printStackTrace();
		        } catch (NoSuchPaddingException e) {
		            e.printStackTrace();
		        } catch (InvalidAlgorithmParameterException e) {
		            e.printStackTrace();
		        } catch (IllegalBlockSizeException e) {
		            e.printStackTrace();
		        } catch (BadPaddingException e) {
		            e.printStackTrace();
		        }
			    
			    sEncPassword.trim();
			    
			    // A value equal to the input is taken as failed encryption and stored with code 0;
			    // any other value is tagged 1.
			    if( !strKey.equals(sEncPassword)){
			    	udb.setsEncryption(OLD_ENCRYPT);
			    	udb.setPassword(sEncPassword);
			    	
			    }else{
			    	
			    	udb.setsEncryption(OLD_NO_ENCRYPT);
			    	udb.setPassword(sEncPassword);
			    }
			    
			    if( addflag ){
				    db.insert(udb);
			    }else{
			    	db.update(udb);
			    }
			    
			    return sEncPassword;
	    	}else{
	    		// Empty or null input is tagged 0 and the record is written without touching its
	    		// password.
	    		udb.setsEncryption(OLD_NO_ENCRYPT);
	    		
			    if( addflag ){
				    db.insert(udb);
			    }else{
			    	db.update(udb);
			    }
	    		
	    		return strKey;
	    	}   
		}
		
		/**
		 * Decrypts an old-scheme password. Each attempt decodes strKey with a different Base64
		 * flag, decrypts with AES.decrypt and deletes every space from the plain text, so "ab c  "
		 * becomes "abc". Empty or null input is returned as it is.
		 */
		public String PassOLDDecrypt(String strKey ){
			
			if( !"".equals(strKey) && strKey != null ){
		    	
				String aesKey = context.getString(R.string.pass_aes_key);
				byte[] DecKey;
				String sEncPassword = "";
				// Tries the Base64 variants in turn; flags an error when none of them decrypts
				boolean decrypted = false;
				try {
					DecKey = aesKey.getBytes("UTF-8");
					// Base64.decode throws IllegalArgumentException on malformed input, which is
					// why that exception is caught along with the crypto exceptions.
					byte[] plainTextBytes = AES.decrypt(DecKey, Base64.decode((strKey.getBytes("UTF-8")),Base64.DEFAULT));
					sEncPassword = new String(plainTextBytes, "UTF-8");
					sEncPassword  =sEncPassword.replace(" ", "");
					decrypted = true;
				} catch (UnsupportedEncodingException e) {
					// Each failure falls back to the ciphertext so the caller still gets a string.
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (BadPaddingException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				}catch (IllegalArgumentException il){
					sEncPassword = strKey;
					il.printStackTrace();
				}
				
				 if( decrypted ){
					 return sEncPassword;
				}else{
					// Second attempt, with the NO_WRAP flag.
					try {
		                DecKey = aesKey.getBytes("UTF-8");
		                byte[] plainTextBytes = AES.decrypt(DecKey, Base64.decode((strKey.getBytes("UTF-8")),Base64.NO_WRAP));
		                sEncPassword = new String(plainTextBytes, "UTF-8");
		                sEncPassword  =sEncPassword.replace(" ", "");
		                decrypted = true;
					} catch (UnsupportedEncodingException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (InvalidKeyException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (InvalidAlgorithmParameterException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (BadPaddingException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					}catch (IllegalArgumentException il){
						il.printStackTrace();
						sEncPassword = strKey;
					}
					
				}
				
				 if( decrypted ){
					 return sEncPassword;
				}else{
					// Last attempt, with the URL-safe alphabet, where - and _ stand in for + and
					// /.
					try {
		                DecKey = aesKey.getBytes("UTF-8");
		                byte[] plainTextBytes = AES.decrypt(DecKey, Base64.decode((strKey.getBytes("UTF-8")),Base64.URL_SAFE));
			            sEncPassword = new String(plainTextBytes, "UTF-8");
			            sEncPassword  =sEncPassword.replace(" ", "");
			            decrypted = true;
					} catch (UnsupportedEncodingException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (InvalidKeyException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (NoSuchAlgorithmException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (NoSuchPaddingException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (InvalidAlgorithmParameterException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					} catch (BadPaddingException e) {
						sEncPassword = strKey;
						e.printStackTrace();
					}catch (IllegalArgumentException il){
						il.printStackTrace();
						sEncPassword = strKey;
					}
					
				}
		            
		        sEncPassword  =sEncPassword.replace(" ", "");
		        sEncPassword.trim();

		        // Sets the static flag that PassWordEncryptionCheck reads to force a rewrite;
		        // nothing in this method clears it.
		        if( !decrypted ){
		        	DECRYPT_ERROR = true;
		        }

            	return sEncPassword;
		            
			}else{
				return strKey;
			}
				
		}
		
	    /**
	     * Encrypts under the new scheme, tags the record 3 on success or 2 on failure, and inserts
	     * or updates it per addflag. A record tagged 1 is first decrypted with the old scheme and
	     * is then always updated rather than inserted.
	     */
	    public String PassNewEncrypt(String strKey,UserInformation udb,Userdb db,boolean addflag){
	    	
	    	if( udb.getEncryption() == OLD_ENCRYPT ){
	    		strKey = PassOLDDecrypt(strKey);
	    		addflag = false;
	    		
	    	}
	    	
	    	// Turned false by any crypto failure, which leaves the plain text as the stored
	    	// password.
	    	boolean flg = true;
	    	
			if( !"".equals(strKey) && strKey != null ){
			   	String aesKey = context.getString(R.string.pass_aes_key);
			    String sEncPassword = "";
			    try {
		            byte[] EncKey = aesKey.getBytes("UTF-8");
		            // The URL-safe encoding here matches the flag PassNewDecrypt uses to decode.
		            sEncPassword = Base64.encodeToString(AES.encryptIV(EncKey, strKey.getBytes("UTF-8")),Base64.URL_SAFE);

		        } catch (UnsupportedEncodingException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		        	e.printStackTrace();
		        } catch (InvalidKeyException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		            e.printStackTrace();
		        } catch (NoSuchAlgorithmException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		            e.printStackTrace();
		        } catch (NoSuchPaddingException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		            e.printStackTrace();
		        } catch (InvalidAlgorithmParameterException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		            e.printStackTrace();
		        } catch (IllegalBlockSizeException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		            e.printStackTrace();
		        } catch (BadPaddingException e) {
		        	flg = false;
		        	sEncPassword = strKey;
		            e.printStackTrace();
		        }
			    
			    if( flg ){
			    	udb.setsEncryption(NEW_ENCRYPT);
			    	udb.setPassword(sEncPassword);
			    	
			    }else{
			    	
			    	udb.setsEncryption(NEW_NO_ENCRYPT);
			    	udb.setPassword(sEncPassword);
			    }
			    
			    if( addflag ){
				    db.insert(udb);
			    }else{
			    	db.update(udb);
			    }
			    
			    return sEncPassword;
		    	
			}else{
				// Empty or null text is tagged 2 and the record is written without changing its
				// password.
				udb.setsEncryption(NEW_NO_ENCRYPT);
				
			    if( addflag ){
				    db.insert(udb);
			    }else{
			    	db.update(udb);
			    }
			    
			    return strKey;
			}   
		}
		
		/**
		 * Decrypts a password by its code: 1 goes to PassOLDDecrypt, and any other code is decoded
		 * as URL-safe Base64 and passed to AES.decryptIV. When any step throws, the input is
		 * returned unchanged.
		 */
		public String PassNewDecrypt(String strKey,int iEnc){
			
			if( !"".equals(strKey) && strKey != null ){
				if( iEnc == OLD_ENCRYPT ){
					return PassOLDDecrypt(strKey);  
				}
			    	
				String aesKey = context.getString(R.string.pass_aes_key);
				byte[] DecKey;
				String sEncPassword = "";
				try {
					DecKey = aesKey.getBytes("UTF-8");
					byte[] plainTextBytes = AES.decryptIV(DecKey, Base64.decode((strKey.getBytes("UTF-8")),Base64.URL_SAFE));
					sEncPassword = new String(plainTextBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (InvalidAlgorithmParameterException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (IllegalBlockSizeException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				} catch (BadPaddingException e) {
					sEncPassword = strKey;
					e.printStackTrace();
				}catch (IllegalArgumentException il){
					sEncPassword = strKey;
					il.printStackTrace();
				}
				
				return sEncPassword;  
			}else{
				return strKey;
			}	
		}
}
