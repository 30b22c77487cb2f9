<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Server nodes</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Server nodes</h1>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Host</th><th>Port</th><th>SSL</th><th>Type</th><th>User</th><th></th></tr>
<c:forEach items="${list}" var="n">
<tr><td><c:out value="${n.id}"/></td><td><c:out value="${n.name}"/></td><td><c:out value="${n.host}"/></td>
<td>${n.port}</td><td>${n.ssl}</td><td><c:out value="${n.clienttype}"/></td><td><c:out value="${n.username}"/></td>
<td><form method="post" action="sapbackup.oms"><input type="hidden" name="omsv" value="checknode">
<input type="hidden" name="nodetype" value="server"><input type="hidden" name="id" value="${fn:escapeXml(n.id)}">
<button type="submit">Check</button></form>
<form method="post" action="sapbackup.oms"><input type="hidden" name="omsv" value="deleteservernode">
<input type="hidden" name="id" value="${fn:escapeXml(n.id)}"><button type="submit">Delete</button></form></td></tr>
</c:forEach>
</table>
<h2>Add or update a server node</h2>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="saveservernode">
<p>Id: <input name="id"></p>
<p>Name: <input name="name"></p>
<p>Host: <input name="host"> Port: <input name="port" value="0"> SSL: <input type="checkbox" name="ssl" value="true"></p>
<p>Type: <select name="clienttype"><option value="upload">upload</option><option value="passive">passive</option></select></p>
<p>User name: <input name="username"> Password: <input type="password" name="password"></p>
<p><button type="submit">Save</button></p>
</form>
</body></html>
