/*
 * Installs a zip package of game data into the app's external data folder as an AsyncTask,
 * reporting begin, progress, errors and completion to a PackInstallerProgressListener.
 * doInBackground creates the folder tree and returns early when a marker file derived from
 * packageSize exists. Otherwise it unpacks the zip, taken from the obb folder or from app assets
 * when getObbFromAsset is set, and only then writes the marker. Unpacking reads the archive three
 * times: once to count entries, once to create directories with .nomedia files, and once to
 * extract files, with progress given as a share of all entries. checkPackageInstallation must run
 * before dofinishPackage because it computes packageMarker. Static and instance helpers also check
 * storage state, free space and connectivity, and one method downloads a file over HTTP.
 */
package com.calranor.uaf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * doInBackground ignores its String parameters and returns "OK" on success or when already
 * installed, null otherwise; all progress goes through the listener callbacks.
 */
public class PackInstaller extends AsyncTask<String, String, String> {

	private Context context;
	private PackInstallerProgressListener listener;
	private String gameDirectory = null;
	/**
	 * Set by checkPackageInstallation and read by dofinishPackage, so the marker checked and the
	 * marker written always share one name.
	 */
	private String packageMarker = null;
	private String packagename;
	/**
	 * When true the zip is read from app assets under packagename instead of from the obb folder.
	 */
	private boolean getObbFromAsset = false;
	/**
	 * Used only to derive the marker name and in logs; changing it changes the marker, so existing
	 * installs are treated as missing and unpacked again.
	 */
	private int packageSize = 128503808; // about 123 MB
		
	/**
	 * Codes passed to onPackageError; doInBackground sends VERIFY, UNPACK and FINISH.
	 */
	public final static int PACKINSTALLER_ERROR_DOWNLOAD = 1;
	public final static int PACKINSTALLER_ERROR_VERIFY = 2;
	public final static int PACKINSTALLER_ERROR_UNPACK = 3;
	public final static int PACKINSTALLER_ERROR_FINISH = 4;

	public PackInstaller(Context _context, PackInstallerProgressListener _listener, String _packagename)
	{
		context = _context;
		listener = _listener;
		// Resolved once here; every unpacked path is placed under this folder.
		gameDirectory = getGameDirectory(context);
		packagename = _packagename;
	} 

	/** The folder that the expansion pack and the downloaded packages are installed into. */
	public static String getGameDirectory(Context context)
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/"+context.getPackageName();
	}
	
	/**
	 * Besides answering, it creates the install folders and sets packageMarker as side effects.
	 */
	public final boolean checkPackageInstallation()
	{
		boolean result = true;
		Log.i("UAF_JAVA","PACKER: checkPackageInstallation");

		createInstallationDirectories(context);

		CRC32 crc = new CRC32();
		// The CRC runs over the decimal digits of packageSize, so every size gives its own marker.
		crc.update(Integer.toString(packageSize).getBytes());

		// The marker is "install." followed by the CRC32 of the digit string "128503808" in
		// lowercase hex with no leading zeros.
		packageMarker = "install." + Long.toHexString(crc.getValue());

		File fverify = new File(gameDirectory,packageMarker);
		
		// Only a regular file counts; a directory with the marker's name reads as not installed.
		if (fverify != null && fverify.exists() && fverify.isFile()) 
		{
			Log.i("UAF_JAVA","PACKER: checkPackageInstallation: ok Installed !");
		}
		else
		{
			Log.i("UAF_JAVA",String.format("PACKER: checkPackageInstallation: not Installed ! %s",packageMarker));
			result = false;
		}

		return result;
	}

	// Writes the installation marker file.
	public boolean dofinishPackage()
	{
		// createNewFile returns false when the file already exists, which doInBackground reports
		// as PACKINSTALLER_ERROR_FINISH.
		boolean bresult = false;

		File fverify = new File(gameDirectory,packageMarker);
		
		try  
		{  
			bresult = fverify.createNewFile();
			Log.i("UAF_JAVA",String.format("PACKER: dofinishPackage write Ok %s %s" ,packageSize,packageMarker));
		}  
		catch(Exception ex)  
		{
			ex.printStackTrace();
			Log.i("UAF_JAVA",String.format("PACKER: dofinishPackage write Failed %s %s" ,packageSize,packageMarker));
		}  

		return bresult;
	}
	


	/**
	 * Returns false when the obb zip is absent, when an IOException escapes the counting or
	 * extraction pass, or when the task is cancelled at any check.
	 */
	public boolean unpackPackage()
	{			
		InputStream is = null;
		String filePath = null;
		
		if (getObbFromAsset)
		{
	        PackageManager packMgmr = context.getPackageManager();
	        ApplicationInfo applicationInfo;
	        
			try {
				// A missing package here throws a RuntimeException out of the task instead of
				// returning false.
				applicationInfo = packMgmr.getApplicationInfo(context.getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
	        // In asset mode this path is only logged; the zip itself is opened from assets below.
	        String apkFilePath = applicationInfo.sourceDir;
			Log.i("UAF_JAVA",String.format("PACKER: filePath to get %s" ,apkFilePath)); 
		}
		else
		{
			// Path is <external storage>/Android/obb/<app package>/<packagename>.
			filePath = Environment.getExternalStorageDirectory() + "/Android/obb/"+context.getPackageName() +"/"+packagename;
			File f = new File(filePath);
			if (!f.exists())
			{
				Log.i("UAF_JAVA",String.format("PACKER: UNPACK ZIP NOT HERE !! %s" , filePath)); 
				return false;
			}
			else
			{
				Log.i("UAF_JAVA","PACKER: UNPACK ZIP OK"); 
			}
		}
		
		try {
			int nEntries = 0;
			int nProcessedEntries = 0;

        	if (listener != null)
        	{
				// Sends 0 percent before counting so the listener sees unpacking start.
				listener.onPackageUnpack("",0);
        	}

			if (getObbFromAsset)
			{
				ZipInputStream lzis = new ZipInputStream(context.getAssets().open(packagename));    			    			
				ZipEntry lze;

				// Assets give only a stream, so entries are counted by reading the whole archive
				// once.
				while ((lze = lzis.getNextEntry()) != null) {
					nEntries++;
					lzis.closeEntry();
				}
				lzis.close();
				
				try
				{
	            	is =  context.getAssets().open(packagename); // Filename is located in assets
				}
				catch (IOException ex)
				{
					is = null;  // will fail later
					Log.i("UAF_JAVA","PACKER: Obb from asset not here !!"); 
				}
			}
			else
			{
				// ZipFile reads the central directory, so counting does not stream the file data.
				ZipFile zf = new ZipFile(filePath);
	        	Log.i("UAF_JAVA","PACKER: UNPACK START"); 
				Enumeration<? extends ZipEntry> e = zf.entries();
				
				while(e.hasMoreElements())
				{ 
					e.nextElement();
					nEntries++;
				}
				zf.close();

				is = new FileInputStream(filePath);
			}
			
			Log.i("UAF_JAVA",String.format("PACKER: UNPACK nb entry: %d\n",nEntries)); 
		
			// The archive is opened again because the counting pass consumed or closed its stream.
			BufferedInputStream	bis = new BufferedInputStream(is);
			ZipInputStream      zis = new ZipInputStream(bis);

			try
			{
				// First pass: create every directory with a .nomedia file.
				
				ZipEntry        ze;
				// This pass acts only on directory entries; getNextEntry skips file data.
				while ((ze = zis.getNextEntry()) != null)
				{
					Log.i("UAF_JAVA","PACKER: A1");
					if (ze.isDirectory())
					{
						Log.i("UAF_JAVA","PACKER: A2");
						nProcessedEntries++;

						String filename = ze.getName();
						Log.i("UAF_JAVA",String.format("PACKER: filename: %s\n", filename) );

			        	if (listener != null)
			        	{			        		
							// Directory and file entries share one counter, so with 4 entries of
							// which 1 is a directory this pass reports 25 and the file pass
							// reports 50, 75 and 100.
							int percent = (nProcessedEntries*100)/nEntries;
			        		listener.onPackageUnpack(filename,percent);
			        	}

						// A name escaping gameDirectory throws here; the catch below stops
						// creating directories and moves to the file pass.
						File fDir = resolveEntry(gameDirectory, filename);
				        fDir.mkdirs();

				        File fno_media = new File(fDir,".nomedia");
				        // Return value ignored; an existing .nomedia simply stays.
				        fno_media.createNewFile();
						
						if(isCancelled()) 
						{
							zis.close();
							return false;	    			
						}
					} 
				}
			} catch (IOException ex) {
			    // fall through to the second pass
				Log.i("UAF_JAVA","PACKER: UNPACK CREATE DIR FAILED"); 
				ex.printStackTrace();
			}			
		
			// Second pass: extract the files.
			zis.close();
			// A ZipInputStream cannot rewind, so the file pass reopens the source from the start.
			if (getObbFromAsset)
			{
				is = context.getAssets().open(packagename); // Filename is located in assets
			}
			else
			{
				is = new FileInputStream(filePath);
			}
			bis = new BufferedInputStream(is);
			zis = new ZipInputStream(bis);
			ZipEntry        ze;
			// One 256 KB buffer is reused for every entry.
			byte[] temp256KBuffer 	= new byte[256 * 1024];
			while ((ze = zis.getNextEntry()) != null)
			{
				if (!ze.isDirectory()) 
				{				
					nProcessedEntries++;
					String filename = ze.getName();
					Log.i("UAF_JAVA",String.format("PACKER: UNPACK filename %s" , filename));
					
					// strip directory
					String fName;

					// For "data/maps/a.bin" fName becomes "a.bin"; it is used only for logs and
					// progress, while the full name builds the output path.
					int nLastSubDir = filename.lastIndexOf('/');

					if (nLastSubDir != -1)
					{
						fName = filename.substring(nLastSubDir+1);
					}
					else
					{
						fName = filename;
					}
					Log.i("UAF_JAVA",String.format("PACKER: UNPACK fName %s" , fName)); 

					// report progress
				    if (listener != null)
				    {
						int percent = (nProcessedEntries*100)/nEntries;
				    	listener.onPackageUnpack(fName,percent);
				    }
					
					if(isCancelled()) 
					{
						zis.close();
						return false;	    			
						
					}
					
					// Unlike the directory pass, an escaping name here reaches the outer catch and
					// unpacking returns false.
					File fFile = resolveEntry(gameDirectory, filename);
					if (fFile.exists())
					{
						// A file of equal size is kept so a rerun after an interrupted install
						// skips work; ZipInputStream gives -1 when the entry size is unknown, so
						// such entries are always rewritten, and the next getNextEntry closes the
						// skipped entry.
						if (fFile.length() == ze.getSize())
						{
							// file size matching skip this one.
							continue;	    								
						}
						else
						{
							fFile.delete();
						}
					}

					// A file whose directory has no entry of its own gets its parent created here.
					fFile.getParentFile().mkdirs();
					// The parent folder is created first because an entry may have no directory
					// entry of its own.
					fFile.createNewFile();					

					FileOutputStream fout = new FileOutputStream(fFile);
					BufferedOutputStream bos = new BufferedOutputStream(fout, 128*1024);

					try {
						int count;
						// read returns -1 at the end of the current entry, not the whole archive.
						while ((count = zis.read(temp256KBuffer)) != -1) {
							bos.write(temp256KBuffer, 0, count);
						}
						Log.i("UAF_JAVA", "PACKER: UNPACK FILE WRITED" ); 
						
						bos.flush();
						fout.flush();
					} finally {
						bos.close();
						fout.close();
					}
					
					zis.closeEntry();
				
					if(isCancelled()) 
					{
						zis.close();
						return false;	    			
						
					}
				}
			}
			zis.close();
			
			if (getObbFromAsset)
			{
				// The file-mode stream is closed by zis.close above, which closes the streams it
				// wraps.
				is.close();
			}
			
			Log.i("UAF_JAVA","PACKER: UNPACK FINISHED");
		}
		catch (final IOException e)
		{
			Log.i("UAF_JAVA","PACKER: UNPACK FAILED"); 
			e.printStackTrace();
			return false;
		} 
		
		// Catches a cancel that arrives after the last in-loop check.
		if(isCancelled()) 
		{
			return false;	    			
			
		}

		return true;
	}
	
		
	/**
	 * Turns a zip entry name into a File under gameDirectory, comparing canonical paths: with base
	 * /sdcard/Android/data/pkg, "maps/a" passes, "../x" resolves to /sdcard/Android/data/x and
	 * throws.
	 */
	public static File resolveEntry(String gameDirectory, String name) throws IOException
	{
		String basePath = new File(gameDirectory).getCanonicalPath();
		File target = new File(gameDirectory + "/" + name);
		String targetPath = target.getCanonicalPath();
		// Adding the separator stops a sibling such as /sdcard/Android/data/pkg2 from passing as
		// inside /sdcard/Android/data/pkg; a name that resolves to the base itself is accepted.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
		{
			throw new IOException("Zip entry outside of game directory: " + name);
		}
		return target;
	}

	/**
	 * Builds Android, Android/data, Android/data/<app package> and its files folder one level at a
	 * time, top down, since mkdir creates only the last part; results of mkdir are not checked.
	 */
	public static void createInstallationDirectories(Context context) 
	{
		File fDir = new File(Environment.getExternalStorageDirectory() + "/Android");		
		if (!fDir.exists()) 
		{
			fDir.mkdir();
		}
		else
		{
			Log.i("UAF_JAVA","PACKER: CREATE DIRECTORY EXIST"); 

		}
		
		 // Create data dir
        fDir = new File(Environment.getExternalStorageDirectory() + "/Android/data");		
		if (!fDir.exists()) 
		{
			fDir.mkdir();
		}
		
		
		// Create the game relative game dir
        fDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"+context.getPackageName());		
		if (!fDir.exists()) 
		{
			fDir.mkdir();
		}
		
		// Create the game relative file dir
		fDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/"+context.getPackageName()+"/files");
		if (!fDir.exists()) 
		{
			fDir.mkdir();
		}
		Log.i("UAF_JAVA",String.format("PACKER: CREATE DIRECTORY TO: %s",Environment.getExternalStorageDirectory() + "/Android/data/"+context.getPackageName())); 
	}


		////////////////////////// Download phase //////////////////////////////////

		public boolean isOnline() 
		{
		    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // getActiveNetworkInfo gives null when no network is active, which counts as offline.
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo == null)
		    {
		        return false;
		    }
		    return netInfo.isConnected();
		}

		/**
		 * Returns true unconditionally, so the verify error branch in doInBackground is not
		 * reached.
		 */
		public boolean verifyPackage()
		{
			// Stub: no verification yet.
			return true;
		}
		// Downloads the package into a local file.
	    public boolean downloadCurrentPackage()
	    {
	        // Both connect and read timeouts are 20 seconds.
	        int timeoutConnection = 20000;
	        int timeoutSocket = 20000;
	        HttpParams httpParameters = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	        HttpClient client = new DefaultHttpClient(httpParameters);
	        
	        HttpGet getRequest = new HttpGet("APK");
	        boolean bDownloadSucess = true;
	        
	        // The file is created empty when absent so its length can be compared with the
	        // response length below.
	        File fpath = new File("toto");
	    	
	    	if (!fpath.exists())
	    	{
	    		try
	    		{
	    			File dir = fpath.getAbsoluteFile().getParentFile();
	    			dir.mkdirs();
	    			fpath.createNewFile();
	    		}
	    		catch (IOException e) {
	    			e.printStackTrace();
	    			return false;
	    		}
	    	}
	        
	        try
	        {
	            HttpResponse getResponse = client.execute(getRequest);
	            final int statusCode = getResponse.getStatusLine().getStatusCode();
	            

	            // Any status other than 200 returns false before anything is written.
	            if (statusCode != HttpStatus.SC_OK) 
	            { 
	                return false; 
	            }

	            HttpEntity getResponseEntity = getResponse.getEntity();  
	            InputStream input = null;
	            FileOutputStream fos = null;

	            if (getResponseEntity != null)
	            {  
	                try
	                {
	                    long totalDownloadedSize = 0;
	                    // getContentLength gives -1 when the server sends no length; the body is
	                    // fetched only when the local file length differs from it.
	                    long totalExpectedSize = getResponseEntity.getContentLength();
	                
			            if (fpath.length() != totalExpectedSize)
	                    {
	                        input = getResponseEntity.getContent();  
	                        BufferedInputStream bis  = new BufferedInputStream(input);
	                        byte[] buffer = new byte[1024*512];
	                        
	                		fos = new FileOutputStream(fpath);

	                		int nbread; 
	            			 
	        				do // read stream until EOF
	                        { 
	        					// read blocks until data or end of stream, returning -1 only at
	        					// the end, which ends the loop.
	        					nbread = bis.read(buffer,0,buffer.length);
	        					if (nbread > 0)
	        					{
	                                totalDownloadedSize += nbread;  

	                            	fos.write(buffer, 0, nbread);
	    
	                                if (this.listener != null)  
	                                {
	                                	// Reports the running byte total, cast to int, so totals
	                                	// past 2 GiB wrap negative.
	                                	this.listener.onPackageDownload((int)totalDownloadedSize);
	                                }
	        					}

	                            if(isCancelled()) 
	                            {
	                            	// A cancel returns false mid-file; the finally block still
	                            	// closes the streams.
	                            	return false;
	                            }
	                        } while (nbread != -1);
	                        bis.close();
	                		fos.flush();
	                		fos.close();
	                    }
	                }
	                finally
	                {
		                if(fos != null)
		                {
		                    fos.close();
		                }
		                if(input != null) 
		                {
		                    try 
		                    {  
		                        input.close();  
		                        // consumeContent lets the client release the connection after the
		                        // body is abandoned or done.
		                        getResponseEntity.consumeContent();  
		                    }
		                    catch (IOException e) 
		                    {  
		                        Log.e("FileDownloader", "Failed to close input stream");  
		                    }  
		                }
	                }
	                System.gc();

	            }
	        }
	        catch (IOException e)
	        {
	            // Every failure type gives false and aborts the request so the connection is
	            // dropped.
	            bDownloadSucess = false;  
	            getRequest.abort();  
	        }
	        catch (IllegalStateException e)
	        {
	            bDownloadSucess = false;  
	            getRequest.abort();  
	        }

	        catch (Exception e)
	        {
	            bDownloadSucess = false; 
	            getRequest.abort();  
	        }  
	        
	        return bDownloadSucess;
	    }
	    
	/**
	 * Runs the install steps in order: folders, begin callback, installed check, verify, unpack,
	 * then marker, checking for cancel between steps and reporting a failed step by its error
	 * code.
	 */
	@Override
	protected String doInBackground(String... params)
	{
		Log.i("UAF_JAVA","PACKER: doInBackground");
		
		createInstallationDirectories(context);
		
        if( listener != null)
        {
			listener.onPackageBegin(packagename, 10); 
        }
        		
		if(isCancelled()) 
		{
			return null;	    			
			
		}	
		
       	// An existing marker ends the task with "OK" without unpacking.
       	if (checkPackageInstallation()) 
		{
			Log.i("UAF_JAVA","JAVA: PACKER: doInBackground: package already installed !!" );
			return "OK";
		}
		
		if(isCancelled()) 
		{
			return null;	    			
			
		}
		
		if (!verifyPackage()) 
		{
			if( listener != null)
        	{
				listener.onPackageError(packagename, PACKINSTALLER_ERROR_VERIFY);  
                }
			return null;
		}
		
		if(isCancelled()) 
		{
			return null;	    			
		}
				
		Log.i("UAF_JAVA","PACKER: doInBackground: do UnPack");

		// A cancel inside unpackPackage also returns false, so it is reported here as
		// PACKINSTALLER_ERROR_UNPACK.
		if (!unpackPackage()) 
		{
			if( listener != null)
        	{
				listener.onPackageError(packagename, PACKINSTALLER_ERROR_UNPACK);  
                }
			return null;
		}
		
		if(isCancelled()) 
		{
			return null;	    			
		}

		Log.i("UAF_JAVA","JAVA: PACKER: doInBackground: do UnPack");

		// The marker is written only after a full unpack, so an interrupted install unpacks again
		// next time, skipping files whose sizes match.
		if (!dofinishPackage()) 
		{
			if( listener != null)
        	{
				listener.onPackageError(packagename, PACKINSTALLER_ERROR_FINISH);  
                }
			return null;
		}
			
		
		Log.i("UAF_JAVA","JAVA: PACKER: doInBackground: OK");		
		
		return "OK";
	    }	
	
	/**
	 * Runs on the UI thread after doInBackground and passes true whatever string it returned;
	 * AsyncTask calls onCancelled instead of this after a cancel.
	 */
	@Override
	protected void onPostExecute(String string)
	{  
		Log.i("UAF_JAVA","PACKER: onPostExecute");
		boolean bInstallOccured = true;
		if(listener != null)
		{
			listener.onInstallFinished(bInstallOccured);
		}
	}

	
	/**
	 * True only for MEDIA_MOUNTED; every other state returns false with no callback.
	 */
	public static final boolean s_checkSdCardState() 
	{
		boolean bAction =   false;
        String SDState = Environment.getExternalStorageState();
        
        if(SDState.equals(Environment.MEDIA_MOUNTED)) 
       	{
       		bAction = true;
            //we can read and write the media
        }  
       	else if(SDState.equals(Environment.MEDIA_UNMOUNTED)) 
       	{
       	}
       	else if(SDState.equals(Environment.MEDIA_REMOVED)) 
       	{        		
       	} 
       	else if(SDState.equals(Environment.MEDIA_BAD_REMOVAL)) 
       	{
       	} 
       	else if(SDState.equals(Environment.MEDIA_CHECKING)) 
       	{
       	}
       	else if(SDState.equals(Environment.MEDIA_SHARED)) 
       	{
       	} 
        	        	
        return bAction;
	}
	
	
	/**
	 * Gives the same result as s_checkSdCardState, and additionally calls onSdCardError with the
	 * state string for every state other than MEDIA_MOUNTED, including states not listed.
	 */
	public final boolean checkSdCardState() 
	{
		boolean bAction =   false;
        String SDState = Environment.getExternalStorageState();
                  
         if(SDState.equals(Environment.MEDIA_MOUNTED)) 
        	{
                bAction = true;
                //we can read and write the media
            }  
         else if(SDState.equals(Environment.MEDIA_UNMOUNTED)) 
        	{
     			if (listener != null)
     			{
    				listener.onSdCardError(SDState);
    			}
        	}
        	else if(SDState.equals(Environment.MEDIA_REMOVED)) 
        	{
     			if (listener != null)
     			{
    				listener.onSdCardError(SDState);
    			}
        	} 
        	else if(SDState.equals(Environment.MEDIA_BAD_REMOVAL)) 
        	{
     			if (listener != null)
     			{
     				listener.onSdCardError(SDState);
     			}
        	} 
        	else if(SDState.equals(Environment.MEDIA_CHECKING)) 
        	{
    			if (listener != null)
    			{
    				listener.onSdCardError(SDState);
    			}
        	}
        	else if(SDState.equals(Environment.MEDIA_SHARED)) 
        	{
     			if (listener != null)
     			{
    				listener.onSdCardError(SDState);
    			}
        	} 
         	else
         	{
     			if (listener != null)
     			{
    				listener.onSdCardError(SDState);
    			}	
         	}
        	        	
        return bAction;
	}
	
	public static boolean isSpaceAvailableMegas(int nMegaBytes)
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		long nBlocks 			= stat.getFreeBlocks();
		int iBlockSize     		= stat.getBlockSize();
		// An int block size times a long block count gives a long, so large cards do not overflow.
		long lSize 				= nBlocks * iBlockSize;
		
		// The long cast keeps the product from overflowing int: 100 gives 104857600 bytes, and
		// 2048 gives 2147483648, past the int range.
		long nRequiredSize 		= (long) nMegaBytes * 1024*1024;
		boolean bHasSpace 		= ( lSize >= nRequiredSize );
       
		return bHasSpace;
	}
	
	public static boolean isSpaceAvailableBytes(int nBytes)
	{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		long nBlocks 			= stat.getFreeBlocks();
		int iBlockSize     		= stat.getBlockSize();
		long lSize 				= nBlocks * iBlockSize;
		
		// Taking an int caps the request just under 2 GiB.
		long nRequiredSize 		= nBytes;
		boolean bHasSpace 		= ( lSize >= nRequiredSize );
       
		return bHasSpace;
	}
	
}
