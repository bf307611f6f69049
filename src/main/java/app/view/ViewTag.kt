package app.view

// What setViewTag keeps on a view.
interface ViewTag
