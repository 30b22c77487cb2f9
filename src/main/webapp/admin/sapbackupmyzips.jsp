<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>My zips</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>My zips</h1>
<table border="1">
<tr><th>Id</th><th>Node</th><th>Plan</th><th>Record</th><th>Folder</th><th>Created</th><th>Status</th><th>Size (bytes)</th><th>Password</th><th>Expired</th><th></th></tr>
<c:forEach items="${list}" var="z">
<tr><td><c:out value="${z.id}"/></td><td><c:out value="${z.nodeid}"/></td><td><c:out value="${z.planid}"/></td><td><c:out value="${z.recordid}"/></td>
<td><c:out value="${z.dir}"/></td><td><c:out value="${z.createdate}"/></td><td>${z.status}</td><td>${z.filesize}</td>
<td><c:out value="${z.password}"/></td><td>${z.exp}</td>
<td><c:if test="${z.exp == 0}"><a href="sapbackup.oms?omsv=downloadzip&amp;zipid=${fn:escapeXml(z.id)}">Download</a></c:if></td></tr>
</c:forEach>
</table>
</body></html>
