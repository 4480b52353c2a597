<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The page of GraphTasks.viewGraph: the frame into which the web UI loads a process graph. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Graph</title>
</head>
<body>
<div id="graph"></div>
</body>
</html>
