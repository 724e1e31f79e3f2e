/*
 * Looks up one application's section in a JAAS-style login configuration text and turns it into
 * AppConfigurationEntry objects. It reads the stream line by line and splits each line into words,
 * keeping ";" as its own token. Nothing is collected until a token equals appName. After that,
 * each "module flag name=value ... ;" group becomes one entry, and the first "}" returns the
 * entries gathered so far and closes the stream. The result is null when the name never appears,
 * when no closing brace follows it, or when reading fails.
 */
package com.gallarel.engine.service.authentication;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * <p>
 * Title: ConfigParser
 * </p>
 * <p>
 * Description: 解析java安全认证配置文件，设置配置文件实体AppConfigurationEntry[]
 * </p>
 * <p>
 * java.security.auth.login.config指定的Policy文件具体语法
 * </p>
 * 
 * <pre>
 * 
 *      Policy File:&lt;br&gt;
 *              {Application Policy Entry}<br>
 *      
 *      Application Policy Entry:&lt;br&gt;
 *              Application Name {<br>
 *                      {&lt;br&gt;Login Module Entry&lt;br&gt;}<br>
 *              };
 *              
 *      Login Module Entry:&lt;br&gt;
 *              Login Module Name Control Flag{<br>
 *                      ModuleSpecific;
 *              }    
 * 
 * </pre>
 * 
 * <p>
 * 使用方式如下
 * </p>
 * 
 * <pre>
 * InputStream in = new FileInputStream(System.getProperty(&quot;java.security.auth.login.config&quot;));
 *   
 * AppConfigurationEntry[] entries = null;        
 * entries = ConfigParser.parse(in, appName);
 * </pre>
 */

public class ConfigParser
{
	/**
	 * 解析java安全认证配置文件，设置配置文件实体AppConfigurationEntry[]
	 * @param is 登录配置文件流
	 * @param appName 要查找的应用名称
	 * @return AppConfigurationEntry[] 标准JAAS登录配置对象
	 */
	public static AppConfigurationEntry[] parse(InputStream is, String appName)
	{

		try
		{
			// Counts lines read so far, and is used only in the warning for a malformed entry.
			int lineRead = 0;
			boolean foundApp = false;
			int index = 0;
			AppConfigurationEntry[] retArray = null;
			// Fixed buffer with room for 100 entries, where index is the next free slot; on return
			// the filled part is copied into an array of exactly index length.
			AppConfigurationEntry[] entries = new AppConfigurationEntry[100];

			AppConfigurationEntry entry = null;
			BufferedReader lnr = new BufferedReader(new InputStreamReader(is));
			String line = null;
			String loginModule = null;
			AppConfigurationEntry.LoginModuleControlFlag flag = null;
			Hashtable options = new Hashtable();

			while ((line = lnr.readLine()) != null)
			{
				lineRead++;
				// parse line
				StringTokenizer tokens = new StringTokenizer(line, " ;\t\n\r\f",
						true);
				
				while (tokens.hasMoreTokens())
				{
					String token = tokens.nextToken();
					// Any token equal to appName switches collection on, wherever it appears;
					// every token before it is ignored, including braces.
					if (token.equals(appName))
					{
						foundApp = true;
					}
					else if (foundApp == true && token.equals("{"))
					{
						continue;
					}
					else if (foundApp == true && token.equals("}"))
					{ //finished one configuration
						// First closing brace after the name ends the section. For example,
						// "Sample { a.B required debug=true; };" with appName "Sample" yields one
						// REQUIRED entry for a.B with option debug=true.
						lnr.close();
						retArray = new AppConfigurationEntry[index];
						for (int i = 0; i < index; i++)
						{
							retArray[i] = entries[i];
						}
						return retArray;

					}
					else if (token.trim().length() == 0)
					{ //ignore
						continue;
					}
					else
					{
						if (foundApp == true)
						{
							if (token.equals(";"))
							{
								// An entry is built only when both a module name and a flag were
								// seen before the ";". A stray ";" prints a warning with the
								// current line number, and the pending state is reset either way.
								if (loginModule != null && flag != null)
								{
									entry = new AppConfigurationEntry(
											loginModule, flag, options);

									entries[index++] = entry;
								}
								else
									System.out
											.println("Warning: bad configuration definition, line "
													+ lineRead);

								//reset for next line
								loginModule = null;
								flag = null;
								// A fresh table, so options written after this ";" land in the
								// next entry and not in the one just built.
								options = new Hashtable();

								continue;
							}

							if (loginModule == null)
							{
								loginModule = token;
								continue;
							}

							if (flag == null)
							{
								if (token.equalsIgnoreCase("OPTIONAL"))
								{
									flag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
								}
								else if (token.equalsIgnoreCase("REQUIRED"))
								{
									flag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
								}
								else if (token.equalsIgnoreCase("REQUISITE"))
								{
									flag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
								}
								else if (token.equalsIgnoreCase("SUFFICIENT"))
								{
									flag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
								}
								else
								{
									// Flag words are matched case-insensitively; any other word
									// throws, and the exception is not caught here, so it reaches
									// the caller.
									throw new IllegalArgumentException(
											"Invalid controlFlag");
								}
								continue;
							}

							//handle [option=value]
							String config = null;
							String val = null;
							// The outer split on spaces means an option must be written as
							// name=value with no spaces around "=". Only the first two parts are
							// kept, and a part with no value is dropped.
							StringTokenizer t = new StringTokenizer(token,
									" =\t\n\r\f");
							while (t.hasMoreTokens())
							{
								String tmp = t.nextToken();
								if (config == null)
								{
									config = tmp;
								}
								else if (val == null)
								{
									val = tmp;
								}
							}
							if (config != null && val != null)
							{
								options.put(config, val);
							}

						}
					}
				}

			}
			lnr.close();
		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println(fnfe.toString());
			return null;
		}
		catch (java.io.IOException ioe)
		{
			System.out.println(ioe.toString());
			return null;
		}
		// Reached when the input ends before a closing brace follows the application name.
		return null;
	}
}
