/*
 * Keeps a VERSION file under the project's src/main/resources up to date as a Maven goal. If the
 * file exists, its lines are read and rewritten: the build counter goes up by one, buildDate and
 * buildId are regenerated, and other lines are kept after trimming. If the file is missing, a
 * fresh one is made with buildId, build=1 and buildDate. The full list of lines is built in memory
 * first and then written back with CRLF line endings.
 */
package cn.nortalin.maven.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Runs in the package phase unless the POM binds the genVersion goal elsewhere.
 */
@Mojo(name = "genVersion", defaultPhase = LifecyclePhase.PACKAGE)
public class GenerateVersionPlugin extends AbstractMojo {
	@Parameter(defaultValue = "${project.basedir}", readonly = true)
	private File basedir;

	@Override
	public void execute() throws MojoExecutionException {
		// Resolves to basedir/src/main/resources/VERSION; the directory is not created here.
		File versionFile = new File(basedir.getPath() + File.separator + "src" + File.separator + "main" + File.separator + "resources", "VERSION");
		List<String> lineList = null;
		//VERSION文件不存在时进行初始化
		if(versionFile.exists()) {
			lineList = readVersionFile(versionFile);
		}else {
			lineList = new ArrayList<>();
			lineList.add(initBuildId());
			lineList.add(initBuildNum());
			lineList.add(initBuildDate());
		}

		// FileWriter truncates the file, so all reading must finish before this point.
		try(FileWriter fileWriter = new FileWriter(versionFile)) {
			for(String lineStr : lineList){
				fileWriter.append(lineStr+"\r\n");
			}
			fileWriter.flush();
		} catch (IOException e) {
			throw new RuntimeException("保存VERSION文件错误", e);
		}
	}

	/**
	 * Lines starting with "--" or lacking "=" pass through unchanged; the key is the text before
	 * the first "=", compared after trimming.
	 */
	private List<String> readVersionFile(File versionFile) throws MojoExecutionException {
		List<String> configInfoList = new ArrayList<>();
		boolean existBuildNum = false;
		boolean existBuildDate = false;
		boolean existBuildId = false;
		try(BufferedReader versionFileReader = new BufferedReader(new FileReader(versionFile))) {
			String lineStr = null;
			while((lineStr = versionFileReader.readLine()) != null) {
				lineStr = lineStr.trim();

				//读取到注释行
				if(lineStr.startsWith("--")){
					configInfoList.add(lineStr);
					continue;
				}
				//要确定lineStr一定为参数行
				int separatorIndex = lineStr.indexOf("=");
				if(separatorIndex < 0){
					configInfoList.add(lineStr);
					continue;
				}

				String paramName = lineStr.substring(0,separatorIndex);
				String paramValue = lineStr.substring(separatorIndex+1, lineStr.length());
				//-- 编译版本

				if("build".equals(paramName.trim())){
					existBuildNum = true;
					paramValue = paramValue.trim();
					// A blank value counts as no prior build, so it becomes 1.
					int buildNum = 1;
					if(null != paramValue && !"".equals(paramValue)){
						try {
							buildNum = Integer.parseInt(paramValue);
							buildNum += 1;
						} catch (NumberFormatException e){
							// A non-integer value stops the build instead of resetting the
							// counter.
							throw new MojoExecutionException("VERSION中的build参数值必须是一个整数："+paramValue);
						}
					}

					configInfoList.add(paramName+"="+buildNum);
					continue;
				}

				if("buildDate".equals(paramName.trim())){
					existBuildDate = true;
					configInfoList.add(initBuildDate());
					continue;
				}

				if("buildId".equals(paramName.trim())){
					existBuildId = true;
					configInfoList.add(initBuildId());
					continue;
				}

				configInfoList.add(lineStr);
			}

			// Keys that were missing are appended after the existing lines, in the order buildId,
			// build, buildDate.
			if(!existBuildId){
				configInfoList.add(initBuildId());
			}

			if(!existBuildNum){
				configInfoList.add(initBuildNum());
			}

			if(!existBuildDate){
				configInfoList.add(initBuildDate());
			}

		} catch (IOException e) {
			throw new RuntimeException("读取VERSION文件错误", e);
		}
		return configInfoList;
	}

	private String initBuildNum(){
		return "build=1";
	}

	private String initBuildDate(){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return "buildDate="+simpleDateFormat.format(new Date());
	}
	
	private String initBuildId(){
		UUID uuid = UUID.randomUUID();

		// Dropping the dashes leaves 32 hex characters.
		String buildId = uuid.toString().replaceAll("-", "");
		return "buildId="+buildId;
	}
}
