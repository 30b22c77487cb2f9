<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Backup settings</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Node settings</h1>
<%@ include file="_configform.jspf" %>
<h2>Licence</h2>
<p>Granted: <c:out value="${license.grant}"/>, valid: <c:out value="${license.valid}"/>,
until: <c:out value="${license.date}"/>, clients: <c:out value="${license.clients}"/></p>
<p>Machine code:</p>
<pre><c:out value="${license.MCode}"/></pre>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="savelicense">
<p>Licence text:<br><textarea name="license" rows="4" cols="80"></textarea></p>
<p>or licence file (path under the node's folder): <input name="licfile"></p>
<p><button type="submit">Save licence</button></p>
</form>
</body></html>
