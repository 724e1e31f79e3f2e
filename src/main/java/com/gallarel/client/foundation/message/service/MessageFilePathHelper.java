/*
 * Works out the directory where message attachments are stored and makes sure it exists.
 * getFilePath reads the configured upload root from the form properties and resolves its
 * placeholders. It then either maps the root through the servlet context's real path or, when the
 * root starts with "$", uses the rest as a filesystem path. An empty or unmappable root falls back
 * to the web application's /upload/ folder. The path is returned with a trailing separator after
 * its directory has been created if missing.
 */
package com.gallarel.client.foundation.message.service;

import com.gallarel.form.api.MFormContext;
import com.gallarel.form.render.util.RenderKitUtils;

import java.io.File;

import javax.matrix.faces.context.MFacesContext;

public class MessageFilePathHelper {

	/**
	 * 获取消息文件上传路径
	 */
	public String getFilePath() {
		MFacesContext context = MFacesContext.getCurrentInstance();
		String rootPath = MFormContext.getFormProperties().getFileUploadPath();
		if (rootPath == null || rootPath.trim().length() == 0) {
			rootPath = MFormContext.getFormProperties().getFileUploadPath();
		}
		rootPath = RenderKitUtils.resolvePlaceholders(rootPath);
		String subPath = null;
		subPath = RenderKitUtils.resolvePlaceholders(subPath);
		if (rootPath != null && rootPath.trim().length() != 0) {
			// A leading "$" marks a path used as is: "$/data/msg" becomes "/data/msg", while
			// "files/msg" is resolved under the web app root via getRealPath.
			if (!rootPath.startsWith("$")) {
				rootPath = ((javax.servlet.ServletContext) context
						.getExternalContext().getContext())
						.getRealPath(rootPath);
			} else {
				rootPath = rootPath.substring(1);
			}
			if (subPath != null && subPath.trim().length() > 0) {
				// A "/" is inserted only when neither side already has a separator, so the join
				// never doubles or drops one.
				if (!(rootPath.endsWith("\\") || rootPath.endsWith("/"))
						&& !(subPath.startsWith("\\") || subPath
								.startsWith("/"))) {
					subPath = "/" + subPath;
				}
				rootPath = rootPath + subPath;
			}

		} else {
			if (subPath != null && subPath.trim().length() > 0) {
				if (!(subPath.startsWith("\\") || subPath.startsWith("/"))) {
					subPath = "/" + subPath;
				}
				rootPath = ((javax.servlet.ServletContext) context
						.getExternalContext().getContext())
						.getRealPath(subPath);
			} else {
				rootPath = ((javax.servlet.ServletContext) context
						.getExternalContext().getContext()).getRealPath("/upload/");
			}
		}

		// getRealPath returns null when the container cannot map a path to disk, so the /upload/
		// default is tried here.
		if (rootPath == null) {
			rootPath = ((javax.servlet.ServletContext) context
					.getExternalContext().getContext()).getRealPath("/upload/");
		}
		if (!(rootPath.endsWith("\\") || rootPath.endsWith("/"))) {
			rootPath = rootPath + "/";
		}
		File baseFile = new File(rootPath);
		if (!baseFile.exists()) {
			// mkdirs also creates missing parents, so a fresh location can be written to at once.
			baseFile.mkdirs();
		}
		baseFile = null;
		return rootPath;
	}

}
