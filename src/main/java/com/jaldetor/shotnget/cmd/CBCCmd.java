/*
 * Runs one cryptographic request (sign, cipher, uncipher or hash) with the key param of an
 * identity fiche, and reports the outcome as a CMD element holding a RESULT code and Base64 DATA.
 * The request fields are built up chunk by chunk through the put*Part methods before
 * handleTratement runs. If no file id was supplied, handleTratement opens a certificate picker,
 * and handleFinTraitement resumes with the chosen id. Both then go through process(ShotActivity),
 * which tries process(true) and asks the user to confirm first when the key's security flag is
 * "M". The field state records which of the two activity results handleFinTraitement is waiting
 * for.
 */
package com.jaldetor.shotnget.cmd;

import android.content.Intent;
import android.util.Log;

import com.jaldetor.shotnget.R;
import com.jaldetor.shotnget.activity.ConfirmationActivity;
import com.jaldetor.shotnget.activity.FileSelectionActivity;
import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.data.Fiche;
import com.jaldetor.shotnget.data.FilesManager;
import com.jaldetor.shotnget.data.Param;
import com.jaldetor.shotnget.data.Paramutils;
import com.jaldetor.shotnget.data.Trace;
import com.jaldetor.shotnget.data.TracesManager;
import com.jaldetor.shotngetcore.crypto.Crypto;
import com.jaldetor.shotngetcore.util.Base64Coder;
import com.jaldetor.shotngetcore.util.CertificateUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

public class CBCCmd extends Cmd
{	
	public CBCCmd()
	{
		super(VALUE);
	}
	
	/**
	 * Passed to the base constructor and written by serializer as the VALUE attribute of the CMD
	 * element.
	 */
	public static final String VALUE = "CBC";
	
	/**
	 * The type, algo, hash and padding constants are matched with case-sensitive equals against
	 * the accumulated request strings.
	 */
	private static final String TYPE_SIGN = "SIGN";
	private static final String TYPE_CIPHER = "CYPHER";
	private static final String TYPE_UNCIPHER = "UNCIPHER";
	private static final String TYPE_HASH = "HASH";
	
	private static final String ALGO_RSA = "RSA";
	private static final String ALGO_DES3 = "DES3";
	private static final String ALGO_AES = "AES";
	
	private static final String HASH_SHA1 = "SHA1";
	private static final String HASH_SHA256 = "SHA256";
	
	private static final String PADDING_PKCS1 = "PKCS1";
	private static final String PADDING_NOPADDING = "NOPADDING";
	
	/**
	 * Values for state. Any other value, including the initial 0, falls through the switch in
	 * handleFinTraitement, which then returns false.
	 */
	private static final int STATE_SELECT_CERTIFICATE = 1;
	private static final int STATE_CONFIRM_KEY_USAGE = 2;
	
	//------------
	// Result code
	//------------
	private static final String RESULT_NO_ERROR = "0";
	private static final String RESULT_FILE_NOT_FOUND = "1";
	private static final String RESULT_KEY_NOT_FOUND = "2";
	private static final String RESULT_BAD_TYPE = "3";
	private static final String RESULT_BAD_DATA = "4";
	private static final String RESULT_BAD_ALGO = "5";
	private static final String RESULT_BAD_PADDING = "6";
	private static final String RESULT_BAD_HASH = "7";
	private static final String RESULT_CRYPTO_ERROR = "8";
	private static final String RESULT_UNSUPPORTED_COMMAND = "10";

	/**
	 * Stays "0" when no check fails. serializer always writes it, so a failed request still
	 * produces a RESULT.
	 */
	private String result = RESULT_NO_ERROR;
	
	private String type;
	private String algo;
	private String hash;
	private String padding;
	/**
	 * Set either by putIdPart before handleTratement, which then skips the certificate picker, or
	 * by the picker's result in handleFinTraitement.
	 */
	private String fileId;
	private String paramId;
	private String inputData;
	
	/**
	 * Null until a Crypto call returns; while it is null, serializer writes an empty DATA element.
	 */
	private byte[] outputData;
	
	/**
	 * Only assigned after the user picks a certificate, so a request that arrived with its own
	 * file id serializes no fiche.
	 */
	private Fiche certificate;
	
	private int state;
	
	@Override
	public boolean handleTratement(ShotActivity a)
	{
		// Starts true: if process throws, the exception is swallowed and the command still reports
		// itself complete.
		boolean valide = true;
		
		if (fileId != null)
		{
			try
			{
				valide = process(a);
			} catch (Exception e)
			{}
		}
		else
		{
			a.dismissDialog(0);
			
			// Select a certificate
			String dataType = "IDENTITY";
			String filter = "IDCERT";
			Intent i = new Intent(a,FileSelectionActivity.class);
			i.putExtra("fileType", dataType);
			i.putExtra("filter", filter);
			i.putExtra("hideOptions", true);
			// Returning false makes the caller wait for the activity result, which arrives in
			// handleFinTraitement with state set just below.
			a.startActivityForResult(i,2032);
			state = STATE_SELECT_CERTIFICATE;
			valide = false;
		}
		return valide;
	}
	
	
	
	
	@Override
	public boolean handleFinTraitement(ShotActivity a, Intent intent)
	{
		boolean valide = false;
		
		// A null intent means the activity was cancelled: only an error trace is recorded, and
		// false is returned whatever the state.
		if (intent == null)
		{
			// Annulé
			TracesManager.addErrorTrace(a, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,ShotActivity.rand,false);
		}
		else
		{
			switch (state)
			{
				case STATE_SELECT_CERTIFICATE:
				{
					String id = intent.getStringExtra("id");
					
					// A picker result without an id is treated like a cancel.
					if (id == null)
					{
						// Réponse invalide
						// Impossible de continuer
						TracesManager.addErrorTrace(a, "", Trace.ERROR_CERTPHONE_COMMAND_CANCELED,ShotActivity.rand,false);
					}
					else
					{
						fileId = id;
						// Kept so that serializer can write the chosen fiche; process looks the
						// fiche up again from fileId.
						certificate = FilesManager.GetFiche(fileId);
						valide = true;
						
						try
						{
							valide = process(a);
						} catch (Exception e)
						{
							
						}
					}
					
					break;
				}
				case STATE_CONFIRM_KEY_USAGE:
				{
					// A missing extra defaults to RESULT_NO, so anything but an explicit answer
					// counts as refusal.
					int result = intent.getIntExtra("result", ConfirmationActivity.RESULT_NO);
					
					if (result == ConfirmationActivity.RESULT_NO)
					{
						a.dismissDialog(0);
						valide = false;
					}
					else
					{
						valide = true;
						
						try
						{
							// Passing false skips the security-flag check because the user has
							// just confirmed. Its return value can be ignored, since a
							// confirmation request is the only case that returns false.
							process(false);
							setValide(true);
							valide = true;
						} catch (Exception e)
						{
							
						}
					}
					
					break;
				}
			}			
		}
		
		return valide;
	}
	
	
	
	
	/**
	 * Returns true when process(true) finished, with or without an error code, and marks the
	 * command valid so the result is sent. Returns false after launching the confirmation screen.
	 */
	private boolean process(ShotActivity a) throws Exception
	{
		boolean complete = true;
		
		if (process(true))
		{
			setValide(true);
			complete = true;
		}
		else
		{
			Fiche cert = FilesManager.GetFiche(fileId);
			X509Certificate x509Cert = Paramutils.extractCertificate(cert);
			
			// Demande confirmation.
			String text = a.getString(R.string.cbc_confirm_text);
			// The string resource carries the placeholders NAME and DELIVERED, which are replaced
			// by the certificate's subject DN and issuer DN.
			text = text.replace("NAME", CertificateUtils.extractDN(x509Cert.getSubjectDN()));
			text = text.replace("DELIVERED", CertificateUtils.extractDN(x509Cert.getIssuerDN()));
	    	
			Intent i = new Intent(a,ConfirmationActivity.class);
			i.putExtra("title", a.getString(R.string.cbc_confirm_title));
			i.putExtra("text", text);
			a.startActivityForResult(i,ShotActivity.REQUEST_CONFIRMATION);
			
			state = STATE_CONFIRM_KEY_USAGE;
			
			complete = false;
		}
		
		return complete;
	}

	
	
	
	
	/**
	 * Returns false only when confirmation is required and the key's security flag is "M". Errors
	 * found along the way still return true, with an error code left in result.
	 */
	private boolean process(boolean requireConfirmation)
	{
		boolean complete = true;
		
		Fiche cert = FilesManager.GetFiche(fileId);
		
		if (cert == null)
		{
			result = RESULT_FILE_NOT_FOUND;
		}
		else
		{
			// The IDKPRI param supplies the key bytes for signing and unciphering; ciphering uses
			// the certificate's public key instead.
			Param key = cert.getParam("IDKPRI");
			if (key == null)
			{
				result = RESULT_KEY_NOT_FOUND;
			}
			else
			{
				if (requireConfirmation && key.getSec().equals("M"))
				{
					// This key needs a secure transaction.
					complete = false;
				}
				else
				{
					byte keyData[] = key.getValue(cert.getuKey());					
					byte data[] = null;
					
					try
					{
						// Any decoding exception is swallowed, so data stays null and maps to
						// RESULT_BAD_DATA below.
						data = Base64Coder.decode(inputData);
					} catch (Exception e)
					{
						
					}
					
					if (data == null)
					{
						result = RESULT_BAD_DATA;
					}
					else
					{
						try
						{
							// A type outside the four constants sets RESULT_BAD_TYPE.
							if (type.equals(TYPE_SIGN))
							{
								processSign(keyData,data);
							}
							else if (type.equals(TYPE_CIPHER))
							{
								// ciphered for the identity: with the public key of its certificate
								processCipher(Paramutils.extractCertificate(cert).getPublicKey().getEncoded(), data);
							}
							else if (type.equals(TYPE_UNCIPHER))
							{
								processUncipher(keyData,data);
							}
							else if (type.equals(TYPE_HASH))
							{
								processHash();
							}
							else
							{
								result = RESULT_BAD_TYPE;
							}
						} catch (InvalidKeyException e)
						{
							result = RESULT_CRYPTO_ERROR;
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e)
						{
							result = RESULT_BAD_ALGO;
							e.printStackTrace();
						} catch (NoSuchPaddingException e)
						{
							result = RESULT_BAD_PADDING;
							e.printStackTrace();
						} catch (InvalidKeySpecException e)
						{
							result = RESULT_CRYPTO_ERROR;
							e.printStackTrace();
						} catch (IllegalBlockSizeException e)
						{
							result = RESULT_BAD_DATA;
							e.printStackTrace();
						} catch (BadPaddingException e)
						{
							result = RESULT_BAD_PADDING;
							e.printStackTrace();
						}
						
					}
				}
			}
		}
		
		return complete;
	}

	
	
	
	
	/**
	 * PKCS1 needs a hash of SHA1 or SHA256 and passes algo on to Crypto; NOPADDING ignores hash.
	 * For example, padding PKCS1 with hash MD5 sets RESULT_BAD_HASH and leaves outputData null.
	 */
	private void processSign(byte[] keyData, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException
	{
		if (padding.equals(PADDING_PKCS1))
		{
			if (hash.equals(HASH_SHA1))
			{
				outputData = Crypto.signPkcs1Sha1(data, keyData,algo);
			}
			else if (hash.equals(HASH_SHA256))
			{
				outputData = Crypto.signPkcs1Sha256(data, keyData,algo);
			}
			else
			{
				result = RESULT_BAD_HASH;
			}

		}
		else if (padding.equals(PADDING_NOPADDING))
		{
			outputData = Crypto.signNoPadding(data, keyData,algo);
		}
		else
		{
			result = RESULT_BAD_PADDING;
		}
	}

	
	
	
	
	/**
	 * keyData here is the encoded public key of the certificate, not the IDKPRI param. Neither
	 * padding nor hash is read.
	 */
	private void processCipher(byte[] keyData, byte[] data) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		if (algo.equals(ALGO_RSA))
		{
			outputData = Crypto.cryptRSA(data, keyData);
		}
		else if (algo.equals(ALGO_DES3))
		{
			outputData = Crypto.cryptRSA(data, keyData);				
		}
		else if (algo.equals(ALGO_AES))
		{
			outputData = Crypto.cryptRSA(data, keyData);				
		}
	}

	
	
	
	
	private void processUncipher(byte[] keyData, byte[] data) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException
	{
		String crAlgo;

		// Only PKCS1 selects PKCS1PADDING; any other padding string maps to NOPADDING. Only the
		// RSA branch passes this choice on to Crypto.
		if (padding.equals(PADDING_PKCS1))
		{
			crAlgo = "PKCS1PADDING";

		}
		else // pas de padding
		{
			crAlgo = "NOPADDING";
		}
		
		
		if (algo.equals(ALGO_RSA))
		{
			outputData = Crypto.decryptRSA(data, keyData, crAlgo);
			
		}
		else if (algo.equals(ALGO_DES3))
		{
			outputData = Crypto.decryptRSA(data, keyData);
		}
		else if (algo.equals(ALGO_AES))
		{
			outputData = Crypto.decryptRSA(data, keyData);					
		}
	}

	
	
	
	
	private void processHash() 
	{
		// Hashing is not supported
		result = RESULT_UNSUPPORTED_COMMAND;
	}

	
	
	
	/**
	 * Writes CMD with its VALUE attribute, then the selected fiche if there is one, then RESULT
	 * and DATA, in that order. XML errors are only logged.
	 */
	@Override
	public void serializer(XmlSerializer serializer, byte[] kpub)
	{
		try
		{
			serializer.startTag(null, "CMD");
			serializer.attribute(null, "VALUE", VALUE);	
			
			if (certificate != null)
			{
				certificate.serialiser(serializer, kpub, false, false);
			}

			serializer.startTag(null, "RESULT");
			serializer.text(result);
			serializer.endTag(null, "RESULT");

			serializer.startTag(null, "DATA");
			// A failed step leaves no output: DATA goes empty with the error RESULT
			serializer.text(outputData == null ? "" : new String(Base64Coder.encode(outputData)));
			serializer.endTag(null, "DATA");
			
			serializer.endTag(null, "CMD");
		} catch (IllegalArgumentException e)
		{
			Log.i("", ""+e.toString());
		} catch (IllegalStateException e)
		{
			Log.i("", ""+e.toString());
		} catch (IOException e)
		{
			Log.i("", ""+e.toString());
		}
	
	}
	
	

	
	
	/**
	 * Each put method appends a chunk: the first call sets the field and later calls concatenate,
	 * so "SI" then "GN" yields "SIGN". A field stays null until its first chunk.
	 */
	public void putTypePart(String part)
	{
		if (type == null)
		{
			type = part;
		}
		else
		{
			type = type.concat(part);
		}
	}
	
	

	
	
	public void putAlgoPart(String part)
	{
		if (algo == null)
		{
			algo = part;
		}
		else
		{
			algo = algo.concat(part);
		}
	}
	
	

	
	
	public void putHashPart(String part)
	{
		if (hash == null)
		{
			hash = part;
		}
		else
		{
			hash = hash.concat(part);
		}
	}
	
	

	
	
	public void putPaddingPart(String part)
	{
		if (padding == null)
		{
			padding = part;
		}
		else
		{
			padding = padding.concat(part);
		}
	}
	
	

	
	
	/**
	 * A non-null fileId makes handleTratement process the request directly instead of opening the
	 * picker.
	 */
	public void putIdPart(String part)
	{
		if (fileId == null)
		{
			fileId = part;
		}
		else
		{
			fileId = fileId.concat(part);
		}
	}
	
	

	
	
	public void putIdParamPart(String part)
	{
		if (paramId == null)
		{
			paramId = part;
		}
		else
		{
			paramId = paramId.concat(part);
		}
	}
	
	

	
	
	public void putDataPart(String part)
	{
		if (inputData == null)
		{
			inputData = part;
		}
		else
		{
			inputData = inputData.concat(part);
		}
	}
}
