#!/usr/bin/env bash
# 替身：本项目不自带 MinIO，测试和本地运行时用 Adobe 的 S3Mock（Maven Central: com.adobe.testing:s3mock，classifier exec）
# 在 127.0.0.1:9000 上代替 MinIO 服务端，MinioClient 的调用（含 compose）都由它处理。数据只存在内存/临时目录中。
set -eu
here=$(cd "$(dirname "$0")" && pwd)
version=4.11.0
jar="$here/target/s3mock-$version-exec.jar"
if [ ! -f "$jar" ]; then
    mvn -B -q dependency:copy -Dartifact="com.adobe.testing:s3mock:$version:jar:exec" -DoutputDirectory="$here/target"
fi
nohup java -jar "$jar" --com.adobe.testing.s3mock.httpPort=9000 > "$here/target/s3mock.log" 2>&1 &
echo $! > "$here/target/s3mock.pid"
