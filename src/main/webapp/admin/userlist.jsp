<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Users</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Users</h1>
<table border="1">
<tr><th>User name</th><th>Full name</th></tr>
<c:forEach items="${list}" var="u">
<tr><td><c:out value="${u.userName}"/></td><td><c:out value="${u.trueName}"/></td></tr>
</c:forEach>
</table>
</body></html>
